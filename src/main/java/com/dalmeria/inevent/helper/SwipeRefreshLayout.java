package com.dalmeria.inevent.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Pull-to-refresh layout whose scrolling view need not be its direct child: the screen names it
 * with setScrollView, and a pull starts a refresh only once that view is scrolled to its top.
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    private View scrollView;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollView(View scrollView) {
        this.scrollView = scrollView;
    }

    @Override
    public boolean canChildScrollUp() {
        if (scrollView != null) {
            return scrollView.canScrollVertically(-1);
        }
        return super.canChildScrollUp();
    }
}
