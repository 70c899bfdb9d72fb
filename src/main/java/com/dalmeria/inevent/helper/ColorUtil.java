/*
 * Chooses a readable text color for a background color and derives darker or brighter variants
 * from color ints or color resources. Resource methods resolve the id through ContextCompat and
 * pass the int to the color methods. The contrast choice uses weighted luminance, while
 * colorResourceIsBright uses a plain channel mean, so the two can disagree on the same color.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.dalmeria.inevent.R;

public class ColorUtil {

    @ColorInt
    public static int getBestContrastForResourceColor(@NonNull Context context, @ColorRes int color) {
        @ColorInt int currentColor = ContextCompat.getColor(context, color);
        return getBestContrastForColor(context, currentColor);
    }

    public static boolean colorResourceIsBright(@NonNull Context context, @ColorRes int color) {
        @ColorInt int currentColor = ContextCompat.getColor(context, color);
        return colorIsBright(currentColor);
    }

    @ColorInt
    public static int getBestContrastForColor(@NonNull Context context, @ColorInt int currentColor) {
        // Pure green (0,255,0) gives a = 1 - 0.587 = 0.413, which is bright, so it gets
        // R.color.text, while its plain mean of 0.333 would count as dark in colorIsBright.
        if (colorIsBrightByLuminance(currentColor)) {
            return ContextCompat.getColor(context, R.color.text);
        } else {
            return ContextCompat.getColor(context, R.color.white);
        }
    }

    private static boolean colorIsBright(@ColorInt int currentColor) {
        // Channels are 0 to 255, so the mean is scaled to 0 to 1 before it is compared against
        // 0.6125.
        float mean = (Color.red(currentColor) + Color.green(currentColor) + Color.blue(currentColor)) / (3f * 255f);
        return mean >= 0.6125f;
    }

    /**
     * White gives a = 0 and counts as bright; pure red gives a = 1 - 0.299 = 0.701, which is dark,
     * so it gets white text.
     */
    private static boolean colorIsBrightByLuminance(@ColorInt int currentColor) {
        // Darkness based on perceived luminance
        double a = 1 - ( 0.299 * Color.red(currentColor) + 0.587 * Color.green(currentColor) + 0.114 * Color.blue(currentColor))/255;
        return a < 0.5;
    }

    @ColorInt
    public static int calculatePrimaryDark(@ColorInt int currentColor) {
        // Alpha is kept unchanged while each color channel is scaled by 0.9 and truncated by the
        // int casts, so 200 becomes 180 and 255 becomes 229.
        float A = Color.alpha(currentColor);
        float R = Color.red(currentColor)   * (1 - 0.1f);
        float G = Color.green(currentColor) * (1 - 0.1f);
        float B = Color.blue(currentColor)  * (1 - 0.1f);

        return Color.argb((int) A, (int) R, (int) G, (int) B);
    }

}
