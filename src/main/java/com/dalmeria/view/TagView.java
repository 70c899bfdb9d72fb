/*
 * Builds a white, single-line, uppercase text label for a Tag. The label has 8 dp horizontal and 4
 * dp vertical padding and centered text, and its background's fill and stroke both take the tag's
 * color.
 */
package com.dalmeria.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tag;

public class TagView {


    public static View createTag(Context context, Tag tag) {
        NewTextView textView = new NewTextView(context, 2, 10);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setHorizontallyScrolling(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setSingleLine(true);
        textView.setMaxLines(1);
        textView.setTextColor(Color.parseColor("#ffffff"));
        textView.setLayoutParams(params);
        textView.setText(tag.getName().toUpperCase());
        textView.setBackgroundResource(R.drawable.tag_text);
        GlobalContents globalContents = GlobalContents.getGlobalContents(context);
        int px = globalContents.dipToPixels(8.0F);
        int py = globalContents.dipToPixels(4.0F);
        textView.setPadding(px, py, px, py);
        textView.setGravity(Gravity.CENTER);
        // mutate() gives this view its own drawable state, so recoloring it leaves other views
        // that use the same resource unchanged. The cast requires tag_text to be a
        // GradientDrawable.
        GradientDrawable drawable = (GradientDrawable) textView.getBackground().mutate();
        // Color.parseColor throws IllegalArgumentException if the tag's color string is not a
        // format it accepts, such as #RRGGBB.
        drawable.setStroke(1, Color.parseColor(tag.getColor()));
        drawable.setColor(Color.parseColor(tag.getColor()));
        return textView;
    }

}
