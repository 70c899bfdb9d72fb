/*
 * Stand-in for roughike's BottomBar, a customised fork (setItems, selectTabWithId2) that no
 * registry serves: a row of BottomBarTab views with one selected tab. Selecting another tab tells
 * the select listener, tapping the selected tab again tells the reselect listener; the fork's
 * selectTabWithId2 only marks a tab selected.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.support.v4.widget.TextViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.List;

public class BottomBar extends LinearLayout {

    int titleTextAppearance;
    private BottomBarTab selected;
    private OnTabSelectListener onTabSelectListener;
    private OnTabReselectListener onTabReselectListener;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setTabTitleTextAppearance(int resId) {
        titleTextAppearance = resId;
        for (int i = 0; i < getChildCount(); i++) {
            TextViewCompat.setTextAppearance(((BottomBarTab) getChildAt(i)).title, resId);
        }
    }

    /** Replaces the tabs; the first one starts selected. */
    public void setItems(List<BottomBarTab> tabs) {
        removeAllViews();
        selected = null;
        for (BottomBarTab tab : tabs) {
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            tab.setSelected(false);
            tab.setAlpha(0.6f);
        }
        if (!tabs.isEmpty()) {
            select(tabs.get(0));
        }
    }

    /** The listener is told the tab selected at once, as it is told each later selection. */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        onTabSelectListener = listener;
        if (listener != null && selected != null) {
            listener.onTabSelected(selected.getId());
        }
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        onTabReselectListener = listener;
    }

    /**
     * Marks the tab with that id selected, if the bar has one, without telling the listeners: the
     * app's fragments call it to show their own tab as the selected one once they are loaded.
     */
    public void selectTabWithId2(int tabId) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getId() == tabId) {
                select((BottomBarTab) getChildAt(i));
            }
        }
    }

    /** A tap: selecting another tab tells the select listener, the selected one the reselect listener. */
    void tap(BottomBarTab tab) {
        if (tab == selected) {
            if (onTabReselectListener != null) {
                onTabReselectListener.onTabReSelected(tab.getId());
            }
        } else {
            select(tab);
            if (onTabSelectListener != null) {
                onTabSelectListener.onTabSelected(tab.getId());
            }
        }
    }

    private void select(BottomBarTab tab) {
        if (selected != null) {
            selected.setSelected(false);
            selected.setAlpha(0.6f);
        }
        selected = tab;
        tab.setSelected(true);
        tab.setAlpha(1f);
    }
}
