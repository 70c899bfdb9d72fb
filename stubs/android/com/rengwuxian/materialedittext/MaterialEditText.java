/*
 * Stand-in for rengwuxian's MaterialEditText: the app uses it only as the EditText it is, so
 * the platform EditText does the work.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class MaterialEditText extends EditText {

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
