/*
 * Lets an activity provide a TabLayout chosen by a style constant.
 */
package com.dalmeria.inevent.helper;

import android.support.design.widget.TabLayout;

public interface ActivityWithTabLayout {

    int TAB_NORMAL = 0;
    int TAB_INVERSE = 1;

    TabLayout getTabLayout(int type);

}
