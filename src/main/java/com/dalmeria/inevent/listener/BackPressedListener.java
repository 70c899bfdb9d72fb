/*
 * Single-method contract for back presses; the method answers with a boolean.
 */
package com.dalmeria.inevent.listener;

public interface BackPressedListener {
    public boolean onBackPressed();
}
