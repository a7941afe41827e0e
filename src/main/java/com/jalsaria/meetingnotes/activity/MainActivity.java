/*
 * Hosts the home screen, where five entry tiles each open their own activity and a radio group
 * swaps the lower content area between those tiles and two fragment tabs. onCreate inflates the
 * layout and only then calls initView, which must run after setContentView because every view
 * lookup depends on it. Choosing the order or my tab hides the tiles and replaces whatever
 * fragment sits in the content frame. Choosing any other button shows the tiles again and removes
 * that fragment. The tile container reference is the one piece of state both paths read.
 */
package com.jalsaria.meetingnotes.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.jalsaria.meetingnotes.R;
import com.jalsaria.meetingnotes.base.BaseActivity;
import com.jalsaria.meetingnotes.fragment.MyFragment;
import com.jalsaria.meetingnotes.fragment.OrderManageFragment;

/**
 * 主页面：首页的各功能入口，以及订单和我的两个标签页
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Container of the home tiles. It is set in initView, so it stays null until then, and it is
     * toggled between visible and gone as tabs change.
     */
    private View ll_home;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
    }

    @Override
    protected void initView() {
        ll_home = findViewById(R.id.ll_home);
        findViewById(R.id.ll_meeting).setOnClickListener(this);
        findViewById(R.id.ll_pic).setOnClickListener(this);
        findViewById(R.id.ll_file_library).setOnClickListener(this);
        findViewById(R.id.ll_out_file).setOnClickListener(this);
        findViewById(R.id.ll_not_out_file).setOnClickListener(this);
        ((RadioGroup) findViewById(R.id.rg_main)).setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_meeting:
                startActivity(new Intent(this, MeetingActivity.class));
                break;
            case R.id.ll_pic:
                startActivity(new Intent(this, PicToTextActivity.class));
                break;
            case R.id.ll_file_library:
                startActivity(new Intent(this, FileLibraryActivity.class));
                break;
            case R.id.ll_out_file:
                startActivity(new Intent(this, OutFileActivity.class));
                break;
            case R.id.ll_not_out_file:
                startActivity(new Intent(this, NotOutFileActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The current fragment is looked up before branching so the home case can remove it. The
        // tab cases don't need it, because replace already drops whatever was in the frame.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fl_content);
        switch (checkedId) {
            case R.id.rb_order:
                showTab(new OrderManageFragment());
                break;
            case R.id.rb_my:
                showTab(new MyFragment());
                break;
            default:
                // For any other checked id the tiles come back and the frame is emptied; when
                // already on home, current is null and nothing is removed.
                ll_home.setVisibility(View.VISIBLE);
                if (current != null) {
                    getSupportFragmentManager().beginTransaction().remove(current).commit();
                }
                break;
        }
    }

    /**
     * Hides the tiles and puts the given fragment into the content frame in place of any earlier
     * one. Callers pass a fresh instance each time, so a tab is rebuilt on every switch rather
     * than reused.
     */
    private void showTab(Fragment fragment) {
        ll_home.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, fragment).commit();
    }
}
