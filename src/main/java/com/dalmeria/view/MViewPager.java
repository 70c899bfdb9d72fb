package com.dalmeria.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dalmeria.inevent.R;

/**
 * ViewPager whose swipe between pages can be switched off in the layout with
 * app:swipeable="false"; pages then change only by code or tabs.
 */
public class MViewPager extends ViewPager {

    private final boolean swipeable;

    public MViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MViewPager);
        swipeable = a.getBoolean(R.styleable.MViewPager_swipeable, true);
        a.recycle();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipeable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipeable && super.onTouchEvent(ev);
    }
}
