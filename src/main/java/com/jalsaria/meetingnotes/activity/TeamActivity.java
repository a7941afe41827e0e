/*
 * Shows the current user's team members as a paged list that supports pull-to-refresh and
 * load-more. currentPage always holds the next page to request. initTeamData replaces resultList
 * with the first page and builds a new adapter, while getMoreDataFromServer appends later pages to
 * the same list. The adapter reads resultList directly, so each change to that list needs a new
 * adapter or notifyDataSetChanged.
 */
package com.jalsaria.meetingnotes.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.jalsaria.meetingnotes.R;
import com.jalsaria.meetingnotes.base.BaseActivity;
import com.jalsaria.meetingnotes.entity.UserData;
import com.jalsaria.meetingnotes.http.HttpFactory;
import com.jalsaria.meetingnotes.http.HttpObserver;
import com.jalsaria.meetingnotes.http.RxUtils;
import com.jalsaria.meetingnotes.view.RefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeamActivity extends BaseActivity implements View.OnClickListener {

    private RefreshListView lv_teams;
    private TeamsAdapter mTeamsAdapter;
    private List<UserData.UserInfo> resultList;
    /**
     * A value of 1 means either nothing has loaded yet or the last load-more came back empty;
     * after a non-empty first page it becomes 2.
     */
    private int currentPage = 1;
    private TextView tv_no;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team);
        initView();
        initTeamData();
    }

    @Override
    protected void initView() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        lv_teams = findViewById(R.id.lv_teams);
        tv_no = findViewById(R.id.tv_no);

        lv_teams.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                currentPage = 1;
                initTeamData();
            }

            @Override
            public void onLoadMore() {
                // Page 1 here means no further page is expected, so the request is skipped and the
                // list's loading state is cleared right away.
                if (currentPage == 1) {
                    ToastUtils.showShort("没有更多数据啦");
                    lv_teams.onRefreshComplete();
                } else {
                    getMoreDataFromServer();
                }
            }
        });
    }

    private void getMoreDataFromServer() {
        Map<String, Integer> params = new HashMap<>();
        params.put("page", currentPage);
        HttpFactory.getSingleAppHttpService().getSub(params)
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<List<UserData.UserInfo>>(TeamActivity.this, "正在获取更多列表...") {
                    @Override
                    public void onSuccess(List<UserData.UserInfo> data) {
                        // An empty page resets currentPage to 1, which makes the next load-more
                        // stop at the toast instead of asking the server again.
                        if (data != null && data.size() > 0) {
                            currentPage++;
                            resultList.addAll(data);
                            mTeamsAdapter.notifyDataSetChanged();
                        } else {
                            currentPage = 1;
                        }
                        // onRefreshComplete runs on success and on failure alike, so the list
                        // never stays in its loading state.
                        lv_teams.onRefreshComplete();
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        super.onFailure(code, msg);
                        lv_teams.onRefreshComplete();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        }
    }

    public void initTeamData() {
        Map<String, Integer> params = new HashMap<>();
        params.put("page", currentPage);
        HttpFactory.getSingleAppHttpService().getSub(params)
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<List<UserData.UserInfo>>(this,"正在获取团队信息...") {
                    @Override
                    public void onSuccess(List<UserData.UserInfo> data) {
                        // A null response becomes an empty list; assigning a new list also drops
                        // any pages appended earlier, which is how a refresh starts over.
                        resultList = data != null ? data : new ArrayList<>();
                        if (resultList.size() > 0) {
                            //获取分页参数
                            currentPage++;
                            tv_no.setVisibility(View.GONE);

                            // A fresh adapter is set on each non-empty first page, and the list
                            // view rebinds from the top.
                            mTeamsAdapter = new TeamsAdapter();
                            lv_teams.setAdapter(mTeamsAdapter);
                        } else {
                            tv_no.setVisibility(View.VISIBLE);
                            // An old adapter now reads the new, empty resultList, so notifying it
                            // clears the rows behind the "no data" text.
                            if (mTeamsAdapter != null) {
                                mTeamsAdapter.notifyDataSetChanged();
                            }
                        }
                        lv_teams.onRefreshComplete();
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        super.onFailure(code, msg);
                        lv_teams.onRefreshComplete();
                    }
                });
    }

    /**
     * Every method reads the activity's resultList, so the adapter must only be set once that list
     * is assigned.
     */
    class TeamsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return resultList.size();
        }

        @Override
        public UserData.UserInfo getItem(int position) {
            return resultList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated only when there is no convertView, and its
            // child views are cached in a ViewHolder tag.
            if (convertView == null) {
                convertView = View.inflate(TeamActivity.this, R.layout.item_teams, null);
                holder = new ViewHolder();
                holder.iv_avatar = convertView.findViewById(R.id.iv_avatar);
                holder.tv_id = convertView.findViewById(R.id.tv_id);
                holder.tv_name = convertView.findViewById(R.id.tv_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            UserData.UserInfo info = getItem(position);
            ViewHolder itemHolder = holder;
            // The avatar URL is a fixed host prefix plus info.avatar; the loaded bitmap is
            // center-cropped and wrapped in a circular RoundedBitmapDrawable before display, with
            // the user icon shown until it arrives.
            Glide.with(TeamActivity.this).load("http://images.example" + info.avatar).asBitmap().centerCrop().placeholder(R.mipmap.icon_user).into(new BitmapImageViewTarget(holder.iv_avatar) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circularBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    itemHolder.iv_avatar.setImageDrawable(circularBitmapDrawable);
                }
            });
            // The numeric ID gets an "ID:" prefix, e.g. id 37 shows as "ID:37".
            holder.tv_id.setText("ID:" + info.id);
            holder.tv_name.setText(info.nickname);
            return convertView;
        }
    }

    /**
     * Holds the three child views of one row so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public ImageView iv_avatar;
        public TextView tv_id;
        public TextView tv_name;
    }
}
