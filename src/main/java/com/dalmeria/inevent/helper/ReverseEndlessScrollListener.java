package com.dalmeria.inevent.helper;

import android.widget.AbsListView;

/**
 * Paging upwards, for a chat whose older messages are above: calls onLoadMore when the user
 * scrolls close to the top of the list. Layout passes alone (e.g. the list jumping to its last
 * message) do not count.
 */
public abstract class ReverseEndlessScrollListener extends EndlessScrollListener {

    private boolean userScrolling = false;

    @Override
    protected boolean reachedEdge(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        return userScrolling && firstVisibleItem <= VISIBLE_THRESHOLD;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);
        userScrolling = scrollState != SCROLL_STATE_IDLE;
    }
}
