package com.dalmeria.inevent.helper;

import android.widget.AbsListView;

/**
 * Paging for a ListView: calls onLoadMore when the list is scrolled close to its end. After a
 * call it waits until the list changes or the user starts a new scroll, so one fling asks once;
 * a list that shrinks (reloaded) counts pages from 1 again.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    // How close to the edge, in rows, the next page is asked for.
    protected static final int VISIBLE_THRESHOLD = 5;

    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = false;

    /**
     * @param page             the page to load, counted from 1
     * @param totalItemsCount  the rows the list holds now
     */
    public abstract void onLoadMore(int page, int totalItemsCount);

    protected boolean reachedEdge(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        return firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount != previousTotalItemCount) {
            if (totalItemCount < previousTotalItemCount) currentPage = 0;
            previousTotalItemCount = totalItemCount;
            loading = false;
        }
        if (!loading && totalItemCount > 0 && reachedEdge(firstVisibleItem, visibleItemCount, totalItemCount)) {
            loading = true;
            onLoadMore(++currentPage, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL) loading = false;
    }
}
