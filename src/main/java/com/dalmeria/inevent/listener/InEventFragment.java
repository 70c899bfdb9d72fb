/*
 * Contract with a callback for re-selecting a tab and a query for the Tab.Type.
 */
package com.dalmeria.inevent.listener;

import com.dalmeria.inevent.content.Tab;

public interface InEventFragment {
    void onTabReSelect();
    Tab.Type getType();
}
