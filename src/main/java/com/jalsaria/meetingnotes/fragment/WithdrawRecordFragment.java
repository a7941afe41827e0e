/*
 * Shows the user's withdrawal records as a paged list with pull-to-refresh and load-more.
 * initWithdrawRecordData fetches page currentPage, replaces resultList, and either binds a new
 * adapter or shows the empty-state text. getMoreDataFromServer appends later pages to the same
 * list. currentPage is the next page to ask for, and a value of 1 tells load-more that nothing
 * more is left. WithdrawRecordAdapter renders each record's account, amount, status label, memo
 * and creation time.
 */
package com.jalsaria.meetingnotes.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.jalsaria.meetingnotes.R;
import com.jalsaria.meetingnotes.entity.WithdrawRecordParams;
import com.jalsaria.meetingnotes.entity.WithdrawRecordResponse;
import com.jalsaria.meetingnotes.http.HttpFactory;
import com.jalsaria.meetingnotes.http.HttpObserver;
import com.jalsaria.meetingnotes.http.RxUtils;
import com.jalsaria.meetingnotes.util.DateUtil;
import com.jalsaria.meetingnotes.view.RefreshListView;

import java.util.ArrayList;
import java.util.List;

public class WithdrawRecordFragment extends BaseFragment {

    private RefreshListView lv_withdraw_record;
    /**
     * Null until the first page succeeds. The adapter indexes it directly, so it must be set
     * before mWithdrawRecordAdapter is bound.
     */
    private List<WithdrawRecordResponse> resultList;
    private WithdrawRecordAdapter mWithdrawRecordAdapter;
    /**
     * Next page to request, where 1 means start over or that no further pages remain.
     */
    private int currentPage = 1;
    /**
     * Empty-state view, shown while the first page is null or empty.
     */
    private TextView tv_no;

    @Override
    public View initViews() {
        View view = View.inflate(mActivity, R.layout.fragment_withdraw_record, null);
        lv_withdraw_record = view.findViewById(R.id.lv_withdraw_record);
        tv_no = view.findViewById(R.id.tv_no);

        lv_withdraw_record.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts at page 1 and reuses the first-page loader.
                currentPage = 1;
                initWithdrawRecordData();
            }

            @Override
            public void onLoadMore() {

                // After a non-empty first page, currentPage is 2, so load-more asks for page 2. An
                // empty first page leaves it at 1, so load-more only shows a toast and stops the
                // footer.
                if (currentPage != 1) {
                    getMoreDataFromServer();
                } else {
                    ToastUtils.showShort("没有更多数据啦");
                    lv_withdraw_record.onRefreshComplete();
                }

            }
        });

        return view;
    }

    private void getMoreDataFromServer() {

        WithdrawRecordParams params = new WithdrawRecordParams();
        params.page = currentPage;
        HttpFactory.getSingleAppHttpService()
                .withdrawRecord(params)
                .compose(RxUtils.applySchedulers()) // 线程调度
                .subscribe(new HttpObserver<List<WithdrawRecordResponse>>(mActivity, "正在获取更多列表...") {
                    @Override
                    public void onSuccess(List<WithdrawRecordResponse> response) {

                        // A null or empty page ends paging by setting currentPage back to 1, so
                        // the next load-more shows a toast instead of asking again.
                        if (response != null && response.size() > 0) {

                            currentPage++;
                            // Load-more only reaches this point when currentPage is not 1. That
                            // requires an earlier non-empty first page, and that page is what
                            // bound mWithdrawRecordAdapter.
                            resultList.addAll(response);
                            mWithdrawRecordAdapter.notifyDataSetChanged();

                        } else {
                            currentPage = 1;
                        }
                        lv_withdraw_record.onRefreshComplete();
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        super.onFailure(code, msg);
                        lv_withdraw_record.onRefreshComplete();
                    }
                });
    }

    public void initWithdrawRecordData() {
        WithdrawRecordParams params = new WithdrawRecordParams();
        params.page = currentPage;
        HttpFactory.getSingleAppHttpService()
                .withdrawRecord(params)
                .compose(RxUtils.applySchedulers()) // 线程调度
                .subscribe(new HttpObserver<List<WithdrawRecordResponse>>(mActivity, "正在获取提现记录...") {
                    @Override
                    public void onSuccess(List<WithdrawRecordResponse> response) {

                        // Replaces the list with the first page (null counts as empty). Only a
                        // non-empty page advances paging and binds a new adapter; otherwise the
                        // empty-state view is shown.
                        resultList = response != null ? response : new ArrayList<>();

                        if (resultList != null && resultList.size() > 0) {
                            currentPage++;
                            tv_no.setVisibility(View.GONE);
                            mWithdrawRecordAdapter = new WithdrawRecordAdapter();
                            lv_withdraw_record.setAdapter(mWithdrawRecordAdapter);
                        } else {
                            tv_no.setVisibility(View.VISIBLE);
                            // An existing adapter is notified so it re-reads the now empty
                            // resultList and drops the old rows. On the very first empty load
                            // there is no adapter yet.
                            if (mWithdrawRecordAdapter != null) {
                                mWithdrawRecordAdapter.notifyDataSetChanged();
                            }
                        }

                        lv_withdraw_record.onRefreshComplete();
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        super.onFailure(code, msg);
                        lv_withdraw_record.onRefreshComplete();
                    }
                });
    }

    @Override
    public void initData() {

        // The first load uses currentPage, which starts at 1.
        initWithdrawRecordData();
    }

    static class ViewHolder {
        public TextView tv_account;
        public TextView tv_money;
        public TextView tv_state;
        public TextView tv_remark;
        public TextView tv_time;
    }

    class WithdrawRecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return resultList.size();
        }

        @Override
        public WithdrawRecordResponse getItem(int position) {
            return resultList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The ViewHolder is kept in the row's tag so recycled rows skip the five findViewById
            // calls.
            ViewHolder mHolder = null;
            if (convertView == null) {
                convertView = View.inflate(mActivity,
                        R.layout.item_withdraw_record, null);

                mHolder = new ViewHolder();
                mHolder.tv_account = convertView.findViewById(R.id.tv_account);
                mHolder.tv_money = convertView.findViewById(R.id.tv_money);
                mHolder.tv_state = convertView.findViewById(R.id.tv_state);
                mHolder.tv_remark = convertView.findViewById(R.id.tv_remark);
                mHolder.tv_time = convertView.findViewById(R.id.tv_time);

                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            WithdrawRecordResponse item = getItem(position);

            mHolder.tv_account.setText(item.account);
            mHolder.tv_money.setText(item.money);
            // Maps server status values to display labels. A null status gives an empty label, and
            // any value other than the three listed leaves status null.
            String status = null;
            if (item.status == null) {
                status = "";
            } else if (item.status.equals("created")) {
                status = "申请中";
            } else if (item.status.equals("successed")) {
                status = "成功";
            } else if (item.status.equals("rejected")) {
                status = "已拒绝";
            }
            mHolder.tv_state.setText(status);
            mHolder.tv_remark.setText(item.memo);
            // createtime is treated as seconds and scaled to milliseconds for DateUtil, e.g. 90
            // becomes 90000.
            mHolder.tv_time.setText(DateUtil.getLastModified(item.createtime * 1000L));

            return convertView;
        }
    }
}
