/*
 * Stand-in for zhanghai's MaterialProgressBar: the app uses it only as the ProgressBar it is, so
 * the platform ProgressBar does the work.
 */
package me.zhanghai.android.materialprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class MaterialProgressBar extends ProgressBar {

    public MaterialProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
