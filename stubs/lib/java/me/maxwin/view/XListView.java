/*
 * Stand-in for the XListView fork (me.maxwin.view, not served anywhere): a ListView with one
 * header row (pull down past it and let go to refresh; it shows the last refresh time) and a
 * footer row (tap it, or reach it by scrolling, to load more).
 */
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

public class XListView extends ListView implements AbsListView.OnScrollListener {

    private final TextView header;
    private final TextView footer;
    private IXListViewRefreshListener refreshListener;
    private IXListViewLoadMore loadMoreListener;
    private boolean refreshing;
    private boolean loadingMore;
    private String refreshTime = "";
    private float downY = -1;
    private OnScrollListener userScrollListener;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setPadding(0, 0, 0, 0);
        header.setHeight(0);
        addHeaderView(header, null, false);
        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(pad, pad, pad, pad);
        footer.setText("查看更多");
        footer.setVisibility(GONE);
        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(footer, null, false);
        super.setOnScrollListener(this);
    }

    public void setPullRefreshEnable(IXListViewRefreshListener listener) {
        refreshListener = listener;
    }

    public void setPullLoadEnable(IXListViewLoadMore listener) {
        loadMoreListener = listener;
        footer.setVisibility(listener == null ? GONE : VISIBLE);
    }

    public void setRefreshTime(String time) {
        refreshTime = time;
    }

    /** Shows the header as refreshing and asks the listener to refresh. */
    public void startRefresh() {
        if (refreshing || refreshListener == null) {
            return;
        }
        refreshing = true;
        header.setHeight((int) (48 * getResources().getDisplayMetrics().density));
        header.setText("正在刷新..." + (refreshTime.length() > 0 ? "\n上次更新：" + refreshTime : ""));
        refreshListener.onRefresh();
    }

    /** Hides the header without refreshing. */
    public void NotRefreshAtBegin() {
        refreshing = false;
        header.setHeight(0);
        header.setText("");
    }

    public void stopRefresh() {
        NotRefreshAtBegin();
    }

    public void stopLoadMore() {
        loadingMore = false;
        footer.setText("查看更多");
    }

    private void startLoadMore() {
        if (loadingMore || refreshing || loadMoreListener == null) {
            return;
        }
        loadingMore = true;
        footer.setText("正在加载...");
        loadMoreListener.onLoadMore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY >= 0 && !refreshing && refreshListener != null) {
                    int pull = (int) Math.max(0, (ev.getY() - downY) / 2);
                    header.setHeight(pull);
                    header.setText(pull > 60 * getResources().getDisplayMetrics().density / 2 ? "松开刷新" : "下拉刷新");
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (downY >= 0 && !refreshing) {
                    if ((ev.getY() - downY) / 2 > 30 * getResources().getDisplayMetrics().density) {
                        startRefresh();
                    } else {
                        NotRefreshAtBegin();
                    }
                }
                downY = -1;
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        userScrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1
                && getCount() > getHeaderViewsCount() + getFooterViewsCount()) {
            startLoadMore();
        }
        if (userScrollListener != null) {
            userScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int first, int visible, int total) {
        if (userScrollListener != null) {
            userScrollListener.onScroll(view, first, visible, total);
        }
    }
}
