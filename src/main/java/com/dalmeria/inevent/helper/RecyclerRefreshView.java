package com.dalmeria.inevent.helper;

import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.dinuscxj.refresh.RecyclerRefreshLayout;

public class RecyclerRefreshView {

    /**
     * Puts a small spinner in as the refresh view shown while the layout is pulled or refreshing.
     */
    public static void setRefreshViewForRecyclerView(RecyclerRefreshLayout layout) {
        int size = (int) (32 * layout.getResources().getDisplayMetrics().density);
        ProgressBar progress = new ProgressBar(layout.getContext());
        layout.setRefreshView(progress, new ViewGroup.LayoutParams(size, size));
    }
}
