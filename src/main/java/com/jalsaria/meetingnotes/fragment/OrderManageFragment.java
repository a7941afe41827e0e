/*
 * Lists the user's orders with pull-to-refresh, paged load-more and three status tabs. state holds
 * the active filter and currentPage holds the next page to request. initDataFromServer replaces
 * the list with one page and binds a new adapter, while getMoreDataFromServer appends the next
 * page to the same list. Tapping a row opens OrderDetailActivity for a result, and a matching
 * result reloads from page 1. OrdersAdapter reads resultList directly, so the list must always be
 * replaced or notified together with its adapter.
 */
package com.jalsaria.meetingnotes.fragment;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.jalsaria.meetingnotes.R;
import com.jalsaria.meetingnotes.activity.OrderDetailActivity;
import com.jalsaria.meetingnotes.entity.OrderListParams;
import com.jalsaria.meetingnotes.entity.OrderListResponse;
import com.jalsaria.meetingnotes.http.HttpFactory;
import com.jalsaria.meetingnotes.http.HttpObserver;
import com.jalsaria.meetingnotes.http.RxUtils;
import com.jalsaria.meetingnotes.view.RefreshListView;

import java.util.ArrayList;
import java.util.List;

public class OrderManageFragment extends BaseFragment implements View.OnClickListener {

    private RefreshListView lv_orders;
    /**
     * Shared by both loaders and the adapter. It is null until the first page arrives, which is
     * also when mOrdersAdapter is first set.
     */
    private List<OrderListResponse> resultList = null;
    private OrdersAdapter mOrdersAdapter;
    /**
     * Next page to request. It is 1 when a fresh load is needed or when the last load-more came
     * back empty, and load-more treats 1 as the end of the list.
     */
    private int currentPage = 1;
    /**
     * Status filter sent with each request and set by the tabs: all, paid or created.
     */
    private String state = "all";
    /**
     * Request code for the detail screen. The parameter of the same name in onActivityResult
     * shadows it.
     */
    private int requestCode = 100;

    @Override
    public View initViews() {

        View view = View.inflate(mActivity, R.layout.fragment_order_manage, null);
        //全部
        view.findViewById(R.id.ll_all).setOnClickListener(this);
        view.findViewById(R.id.ll_payed).setOnClickListener(this);
        view.findViewById(R.id.ll_pay_before).setOnClickListener(this);

        lv_orders = view.findViewById(R.id.lv_orders);
        lv_orders.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reset before reloading so the request asks for page 1 in the current filter.
                currentPage = 1;
                initDataFromServer(state);
            }

            @Override
            public void onLoadMore() {

                // Example: after the first page loads, currentPage is 2, so load-more asks for
                // page 2 and moves to 3. Once a page comes back empty, currentPage returns to 1,
                // and the next load-more only shows a toast and stops the footer.
                if (currentPage != 1) {
                    getMoreDataFromServer();
                } else {
                    ToastUtils.showShort("没有更多数据啦");
                    lv_orders.onRefreshComplete();
                }

            }
        });

        lv_orders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(mActivity, OrderDetailActivity.class);
                // Row positions are shifted down by one before indexing, so row 1 shows element 0.
                // The selected order goes to the detail screen as an extra.
                intent.putExtra("OrderListResponse", resultList.get(position - 1));
                startActivityForResult(intent, requestCode);
            }
        });

        return view;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // requestCode here is the parameter, not the field. The list reloads from page 1 only when
        // the delivered request code equals the result code, e.g. 100 and 100.
        if (requestCode == resultCode) {
            currentPage = 1;
            initDataFromServer(state);
        }
    }

    @Override
    public void initData() {
        // The first load always uses the all filter, which matches the default state.
        initDataFromServer("all");
    }

    private void initDataFromServer(String state) {

        OrderListParams params = new OrderListParams();
        params.status = state;
        params.page = currentPage;

        HttpFactory.getSingleAppHttpService()
                .orderList(params)
                .compose(RxUtils.applySchedulers()) // 线程调度
                .subscribe(new HttpObserver<List<OrderListResponse>>(mActivity, "正在获取订单列表...") {

                    @Override
                    public void onSuccess(List<OrderListResponse> response) {

                        // The fetched page replaces the whole list and a fresh adapter is bound. A
                        // null response counts as an empty page. onRefreshComplete runs on both
                        // success and failure, so the indicator always stops.
                        resultList = response != null ? response : new ArrayList<>();

                        if (resultList != null) {

                            // Runs for every successful first page, even an empty one, so after an
                            // empty first page load-more still requests page 2.
                            currentPage++;
                            mOrdersAdapter = new OrdersAdapter();
                            lv_orders.setAdapter(mOrdersAdapter);
                        }

                        lv_orders.onRefreshComplete();
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        super.onFailure(code, msg);
                        lv_orders.onRefreshComplete();
                    }
                });
    }

    private void getMoreDataFromServer() {

        OrderListParams params = new OrderListParams();
        params.status = state;
        params.page = currentPage;
        HttpFactory.getSingleAppHttpService()
                .orderList(params)
                .compose(RxUtils.applySchedulers()) // 线程调度
                .subscribe(new HttpObserver<List<OrderListResponse>>(mActivity, "正在获取更多列表...") {

                    @Override
                    public void onSuccess(List<OrderListResponse> response) {

                        // An empty or null page marks the end: currentPage drops to 1 and nothing
                        // is appended.
                        if (response != null && response.size() > 0) {

                            currentPage++;
                            // Appends to the same list the adapter already reads, then notifies it
                            // so the new rows appear.
                            resultList.addAll(response);
                            mOrdersAdapter.notifyDataSetChanged();

                        } else {
                            currentPage = 1;
                        }
                        lv_orders.onRefreshComplete();
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        super.onFailure(code, msg);
                        lv_orders.onRefreshComplete();
                    }
                });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ll_all:
                // Clearing and notifying first empties the screen while the new filter loads.
                // resultList only becomes non-null in a success that also sets mOrdersAdapter, so
                // the adapter exists whenever this branch runs.
                if (resultList != null) {
                    resultList.clear();
                    mOrdersAdapter.notifyDataSetChanged();
                }
                // state must change here so that later refreshes and load-more requests keep the
                // new filter.
                state = "all";
                currentPage = 1;
                initDataFromServer("all");
                break;
            case R.id.ll_payed:
                if (resultList != null) {
                    resultList.clear();
                    mOrdersAdapter.notifyDataSetChanged();
                }
                state = "paid";
                currentPage = 1;
                initDataFromServer("paid");
                break;
            case R.id.ll_pay_before:
                if (resultList != null) {
                    resultList.clear();
                    mOrdersAdapter.notifyDataSetChanged();
                }
                state = "created";
                currentPage = 1;
                initDataFromServer("created");
                break;
            default:
                break;
        }
    }

    static class ViewHolder {
        public TextView tv_order_number;
        public TextView tv_order_money;
    }

    /**
     * Reads resultList on every call instead of holding a copy, so changes to the list show up
     * after notifyDataSetChanged.
     */
    class OrdersAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return resultList.size();
        }

        @Override
        public OrderListResponse getItem(int position) {
            return resultList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder mHolder = null;
            // Rows are inflated only when no recycled view is offered. On reuse, the ViewHolder
            // stored in the tag saves the findViewById lookups.
            if (convertView == null) {
                convertView = View.inflate(mActivity,
                        R.layout.item_orders, null);

                mHolder = new ViewHolder();
                mHolder.tv_order_number = convertView.findViewById(R.id.tv_order_number);
                mHolder.tv_order_money = convertView.findViewById(R.id.tv_order_money);

                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            OrderListResponse item = getItem(position);
            mHolder.tv_order_number.setText(item.order_sn);
            mHolder.tv_order_money.setText(item.amount);

            return convertView;
        }
    }
}
