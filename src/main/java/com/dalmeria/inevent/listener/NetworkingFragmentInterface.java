/*
 * Contract for objects that give callers access to their RecyclerView.
 */
package com.dalmeria.inevent.listener;

import android.support.v7.widget.RecyclerView;

public interface NetworkingFragmentInterface {
    RecyclerView getRecyclerView();
}
