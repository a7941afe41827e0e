/*
 * Base fragment that splits setup across the lifecycle. onCreate caches the host activity,
 * onCreateView builds the view through the subclass's initViews, and onActivityCreated then calls
 * initData. Because initViews runs after onCreate, subclasses can use mActivity inside it.
 * initData is an empty hook for subclasses to override.
 */
package com.jalsaria.meetingnotes.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
    public Activity mActivity;
    public View mRootView;
    public abstract View initViews();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity=getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView=initViews();
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }
    public void initData(){

    }
}
