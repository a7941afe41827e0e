/*
 * Extends ListView with a pull-to-refresh header and a load-more footer, both added as
 * non-selectable extra rows. Touch handling tracks a pull that starts while the header row is
 * visible and fires onRefresh once the pull passes 150 px. Reaching the last row when scrolling
 * stops fires onLoadMore. A single loading flag blocks both callbacks until the owner calls
 * onRefreshComplete.
 */
package com.jalsaria.meetingnotes.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、滑到底部加载更多的 ListView。顶部固定一个头布局，所以列表项的 position 从 1 开始
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final int PULL_DISTANCE = 150;
    private final TextView header;
    private final TextView footer;
    private OnRefreshListener listener;
    /**
     * Holds the y position where a pull began, or -1 when no pull is being tracked.
     */
    private float downY = -1;
    private boolean loading;

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = tip(context, "下拉刷新");
        footer = tip(context, "正在加载...");
        addHeaderView(header, null, false);
        addFooterView(footer, null, false);
        footer.setVisibility(GONE);
        setOnScrollListener(this);
    }

    private TextView tip(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, 20, 0, 20);
        return tv;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A pull only counts if it began while position 0, the header, was the first
                // visible row.
                downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY >= 0) {
                    // This only updates the header hint; nothing fires until the finger lifts.
                    header.setText(ev.getY() - downY > PULL_DISTANCE ? "松开刷新" : "下拉刷新");
                }
                break;
            case MotionEvent.ACTION_UP:
                // The pull must still exceed 150 px at release. loading keeps a refresh from
                // firing while a refresh or load-more is unfinished.
                if (downY >= 0 && ev.getY() - downY > PULL_DISTANCE && !loading && listener != null) {
                    loading = true;
                    header.setText("正在刷新...");
                    listener.onRefresh();
                }
                downY = -1;
                break;
            default:
                break;
        }
        // The superclass still gets every event, so the list keeps scrolling normally during a
        // pull.
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && !loading && listener != null
                && getLastVisiblePosition() == getCount() - 1) {
            loading = true;
            footer.setVisibility(VISIBLE);
            listener.onLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**刷新或加载结束后复位头尾布局*/
    public void onRefreshComplete() {
        // This must be called after either callback, or every further refresh and load-more stays
        // blocked.
        loading = false;
        header.setText("下拉刷新");
        footer.setVisibility(GONE);
    }
}
