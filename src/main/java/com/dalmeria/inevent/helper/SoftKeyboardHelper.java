/*
 * Shows or hides the soft keyboard for a text view after a 100 ms delay, posted to the activity's
 * main Looper so the work runs on the UI thread whatever thread calls. Each runnable first gives
 * the view focus if it lacks it, then reads the view's window token. A null token means the view
 * has no window, and no request is sent. The hide variants pass HIDE_NOT_ALWAYS, which leaves a
 * keyboard shown with SHOW_FORCED on screen.
 */
package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class SoftKeyboardHelper {

    public static void showKeyboardEditText(final EditText editText, final Activity activity) {
        // The delay means focus and window token are read 100 ms after the call, not at call time.
        Handler hideHandler = new Handler(activity.getMainLooper());
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //Will be needed if the EditText loose its focus
                if (editText != null) {
                    if (!editText.hasFocus()) {
                        editText.requestFocus();
                    }

                    InputMethodManager mInputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    IBinder windowToken = editText.getWindowToken();
                    // The token is only a precondition for showing; showSoftInput itself takes the
                    // view.
                    if (windowToken != null) {
                        // This only requests showing. If the keyboard is already visible, it
                        // stays visible.
                        mInputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
        }, 100);
    }

    public static void hideKeyboardEditText(final EditText editText, final Activity activity) {
        Handler hideHandler = new Handler(activity.getMainLooper());
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //Will be needed if the EditText loose its focus
                if (editText != null) {
                    // Hiding also moves focus to this view first, so it can take focus from
                    // another field.
                    if (!editText.hasFocus()) {
                        editText.requestFocus();
                    }

                    InputMethodManager mInputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    IBinder windowToken = editText.getWindowToken();
                    if (windowToken != null) {
                        // The token is the view's window, so the request is ignored if another
                        // window holds the keyboard.
                        mInputMethodManager.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        }, 100);

    }

    /**
     * Same steps as the EditText overload; which overload runs depends on the argument's declared
     * type, since EditText extends TextView.
     */
    public static void hideKeyboardEditText(final TextView textView, final Activity activity) {
        Handler hideHandler = new Handler(activity.getMainLooper());
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //Will be needed if the TextView loose its focus
                if (textView != null) {
                    if (!textView.hasFocus()) {
                        textView.requestFocus();
                    }

                    InputMethodManager mInputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    IBinder windowToken = textView.getWindowToken();
                    if (windowToken != null) {
                        mInputMethodManager.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        }, 100);

    }
}
