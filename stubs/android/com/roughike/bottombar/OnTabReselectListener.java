/*
 * Stand-in for roughike's BottomBar (a customised fork that no registry serves): told the id of
 * the tab that is selected again while already selected.
 */
package com.roughike.bottombar;

public interface OnTabReselectListener {
    void onTabReSelected(int tabId);
}
