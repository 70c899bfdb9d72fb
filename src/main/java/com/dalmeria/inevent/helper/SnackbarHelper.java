package com.dalmeria.inevent.helper;

import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.dalmeria.inevent.R;

/**
 * Shows snackbars at once: plain ones with make, and ones coloured for success, warning or error.
 * The view is any view of the screen; the snackbar finds its coordinator or content layout.
 * Without a duration they last Snackbar.LENGTH_LONG.
 */
public class SnackbarHelper {

    public static Snackbar make(View view, @StringRes int text) {
        return show(Snackbar.make(view, text, Snackbar.LENGTH_LONG), 0);
    }

    public static Snackbar make(View view, String text) {
        return make(view, text, Snackbar.LENGTH_LONG);
    }

    public static Snackbar make(View view, String text, int duration) {
        return show(Snackbar.make(view, text, duration), 0);
    }

    /**
     * A snackbar with an action button, e.g. to recover a password.
     */
    public static Snackbar make(View view, @StringRes int text, @StringRes int action, View.OnClickListener listener) {
        return show(Snackbar.make(view, text, Snackbar.LENGTH_LONG).setAction(action, listener), 0);
    }

    public static Snackbar success(View view, @StringRes int text) {
        return show(Snackbar.make(view, text, Snackbar.LENGTH_LONG), R.color.snackbarSuccess);
    }

    public static Snackbar success(View view, String text) {
        return success(view, text, Snackbar.LENGTH_LONG);
    }

    public static Snackbar success(View view, String text, int duration) {
        return show(Snackbar.make(view, text, duration), R.color.snackbarSuccess);
    }

    public static Snackbar warning(View view, String text, int duration) {
        return show(Snackbar.make(view, text, duration), R.color.snackbarWarning);
    }

    public static Snackbar error(View view, @StringRes int text) {
        return show(Snackbar.make(view, text, Snackbar.LENGTH_LONG), R.color.snackbarError);
    }

    public static Snackbar error(View view, String text) {
        return error(view, text, Snackbar.LENGTH_LONG);
    }

    public static Snackbar error(View view, String text, int duration) {
        return show(Snackbar.make(view, text, duration), R.color.snackbarError);
    }

    /**
     * @param color background colour resource, or 0 to keep the default one
     */
    private static Snackbar show(Snackbar snackbar, @ColorRes int color) {
        if (color != 0) {
            View view = snackbar.getView();
            view.setBackgroundColor(ContextCompat.getColor(view.getContext(), color));
        }
        snackbar.show();
        return snackbar;
    }
}
