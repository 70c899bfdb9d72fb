package com.dalmeria.view;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.util.AttributeSet;

/**
 * AppBarLayout that screens can expand by code, e.g. when a new tab is shown.
 */
public class ControllableAppBarLayout extends AppBarLayout {

    public ControllableAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Animates when the bar is already laid out.
    public void expandToolbar() {
        setExpanded(true);
    }

    public void expandToolbar(boolean animate) {
        setExpanded(true, animate);
    }
}
