/*
 * Declares a float percent that can be read, set directly, or set smoothly.
 */
package com.dalmeria.view;

public interface ISmoothTarget {

    float getPercent();
    void setPercent(float percent);
    void setSmoothPercent(float percent);

}
