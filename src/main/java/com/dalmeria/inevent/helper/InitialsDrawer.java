/*
 * Builds a bitmap of a person's initials, the first letters of the first and last space-separated
 * words, upper-cased, rendered by Picture.drawTextToBitmap.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;
import android.graphics.Bitmap;

import com.dalmeria.view.Picture;

public class InitialsDrawer {

    public static Bitmap draw(Context context, String name) {
        String initials = "";
        try {
            String[] parts = name.split(" ");
            int length = parts.length;
            try {
                // "Ana Maria Silva" gives "AS", and a single word like "ana" gives "AA", because
                // the first and last part are the same word.
                initials = parts[0].substring(0,1).toUpperCase() + parts[length - 1].substring(0,1).toUpperCase();
            } catch (Exception e) {
                // A leading space makes parts[0] empty and throws, so " ana" falls back to its
                // first character, the space, without upper-casing; a null name skips to the outer
                // catch and draws an empty string.
                if (name.length() > 0) { initials = name.substring(0,1); }
            }
        } catch (Exception e) {}
        return Picture.drawTextToBitmap(context, initials, false);
    }

}
