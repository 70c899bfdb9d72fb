/*
 * A ListView that grows to the height of its rows instead of scrolling inside a fixed height. With
 * defaultExpansion set, onMeasure measures against a very large AT_MOST height and writes the
 * result into the layout params. With it cleared, onDraw sets the height from the first row's
 * height whenever the item count changes, using old_count to remember the count from the last
 * draw.
 */
package com.dalmeria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class ExpandableListView extends ListView {

    private int old_count = 0;
    private ViewGroup.LayoutParams params;
    public boolean defaultExpansion = true;

    public ExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (defaultExpansion) {
            // Measure with a very large AT_MOST height so every row is laid out
            int expandSpecHeight = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpecHeight);
            ViewGroup.LayoutParams params = getLayoutParams();
            // One divider height is added on top of the measured content height.
            params.height = getMeasuredHeight() + getDividerHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = this.getCount();
        // The height is recomputed only when the count changes, because setLayoutParams requests a
        // new layout and would otherwise run on every frame.
        if (!defaultExpansion && count != old_count) {
            old_count = count;
            params = getLayoutParams();
            View first = getChildAt(0);
            int rowHeight = first != null ? first.getHeight() : 0;
            if (old_count > 0 && first == null) {
                // No row is laid out at zero height, so measure the first row from the adapter.
                first = getAdapter().getView(0, null, this);
                first.measure(View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                rowHeight = first.getMeasuredHeight();
            }
            // Every row is assumed to be as tall as the first: with rows of 48 px, a count of 3
            // and 2 px dividers, the height is 144 + 6 = 150.
            params.height = old_count > 0 ? rowHeight * count : 0;
            params.height += getDividerHeight() * count;
            this.setLayoutParams(params);
        }
        super.onDraw(canvas);
    }
}
