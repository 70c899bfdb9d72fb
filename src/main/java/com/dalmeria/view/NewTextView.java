package com.dalmeria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * The app's TextView: layouts use it for text and icon glyphs, and tag chips are built from the
 * code constructor with a style and a size in sp.
 */
public class NewTextView extends TextView {

    public NewTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param style     a Typeface style, e.g. Typeface.BOLD or Typeface.ITALIC
     * @param textSize  the text size in sp
     */
    public NewTextView(Context context, int style, int textSize) {
        super(context);
        setTypeface(getTypeface(), style);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }
}
