/*
 * Stand-in for roughike's BottomBar (a customised fork that no registry serves): told the id of
 * the tab that becomes selected.
 */
package com.roughike.bottombar;

public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}
