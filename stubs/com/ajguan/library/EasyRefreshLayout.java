/*
 * Stand-in for EasyRefreshLayout (the library is not served): a layout around a RecyclerView that
 * calls onLoadMore of its events once a scroll of the list comes to rest at its end, and not again
 * until closeLoadView. Pull-to-refresh is not drawn; it is only switched as the caller asks.
 */
package com.ajguan.library;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class EasyRefreshLayout extends FrameLayout {
    private final List<EasyEvent> events = new ArrayList<>();
    private LoadModel loadModel = LoadModel.COMMON_MODEL;
    private boolean enablePullToRefresh = true;
    private boolean loading;

    public EasyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof RecyclerView) {
            ((RecyclerView) child).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView list, int newState) {
                    RecyclerView.Adapter adapter = list.getAdapter();
                    if (newState != RecyclerView.SCROLL_STATE_IDLE
                            || loadModel == LoadModel.NONE || loading || adapter == null
                            || adapter.getItemCount() == 0 || list.canScrollVertically(1)) {
                        return;
                    }
                    loading = true;
                    for (EasyEvent event : new ArrayList<>(events)) {
                        event.onLoadMore();
                    }
                }
            });
        }
    }

    public void setEnablePullToRefresh(boolean enable) {
        enablePullToRefresh = enable;
    }

    public void setLoadMoreModel(LoadModel model) {
        loadModel = model;
    }

    public void addEasyEvent(EasyEvent event) {
        events.add(event);
    }

    public void closeLoadView() {
        loading = false;
    }

    public interface EasyEvent {
        void onLoadMore();

        void onRefreshing();
    }
}
