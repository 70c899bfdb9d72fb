/*
 * Stand-in for dinuscxj's RecyclerRefreshLayout (com.dinuscxj:recyclerrefreshlayout), which no
 * registry here serves: a pull-to-refresh container around one list child. Pulling down while the
 * list is at its top shows the refresh view and calls the OnRefreshListener.
 */
package com.dinuscxj.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class RecyclerRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final int touchSlop;
    private final float pullToRefresh;
    private View refreshView;
    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean dragging;
    private float downY;

    public RecyclerRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullToRefresh = 64 * getResources().getDisplayMetrics().density;
        setRefreshView(new ProgressBar(context), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Replaces the view shown above the list while pulling and refreshing. */
    public void setRefreshView(View view, ViewGroup.LayoutParams params) {
        if (refreshView != null) {
            removeView(refreshView);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(params);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        refreshView = view;
        refreshView.setVisibility(refreshing ? VISIBLE : GONE);
        addView(refreshView, lp);
    }

    /** Shows or hides the refresh view; it does not call the listener. */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        refreshView.setTranslationY(0);
        refreshView.setVisibility(refreshing ? VISIBLE : GONE);
        refreshView.bringToFront();
    }

    /** The list child: the first child that is not the refresh view. */
    private View getTarget() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != refreshView) {
                return getChildAt(i);
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            dragging = false;
        }
        View target = getTarget();
        if (!isEnabled() || refreshing || target == null || target.canScrollVertically(-1)) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getY() - downY > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float pulled = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && !refreshing && isEnabled() && pulled > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    refreshView.setVisibility(VISIBLE);
                    refreshView.bringToFront();
                    refreshView.setTranslationY(Math.min(pulled, pullToRefresh) - refreshView.getHeight());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean release = dragging && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && pulled >= pullToRefresh;
                dragging = false;
                setRefreshing(release || refreshing);
                if (release && listener != null) {
                    listener.onRefresh();
                }
                return true;
        }
        return false;
    }
}
