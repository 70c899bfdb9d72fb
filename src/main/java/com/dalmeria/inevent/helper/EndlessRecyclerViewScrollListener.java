package com.dalmeria.inevent.helper;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Paging for a RecyclerView with a LinearLayoutManager: calls onLoadMore when the last visible
 * item comes close to the end. After a call it waits until the list changes or the user starts a
 * new drag, so one fling asks once; a list that shrinks (reloaded) counts pages from 1 again.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    // How close to the end, in items, the next page is asked for.
    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager layoutManager;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = false;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * @param page             the page to load, counted from 1
     * @param totalItemsCount  the items the list holds now
     */
    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        if (totalItemCount != previousTotalItemCount) {
            if (totalItemCount < previousTotalItemCount) currentPage = 0;
            previousTotalItemCount = totalItemCount;
            loading = false;
        }
        if (!loading && totalItemCount > 0
                && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= totalItemCount) {
            loading = true;
            onLoadMore(++currentPage, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) loading = false;
    }
}
