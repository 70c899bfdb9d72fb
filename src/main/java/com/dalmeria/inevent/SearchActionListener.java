/*
 * Turns the Done key in the search field into an EventSearchResults post with server fallback
 * enabled, then toggles the soft keyboard.
 */
package com.dalmeria.inevent;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

class SearchActionListener implements TextView.OnEditorActionListener {

    final OldPrinterActivity activity;

    SearchActionListener(OldPrinterActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Other actions return false, so default editor handling continues.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            EventBus.getDefault().post(
                    new OldPrinterActivity.EventSearchResults(activity.mEditText.getText().toString(), true));
            try {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput flips keyboard visibility, and any failure is ignored.
                imm.toggleSoftInput(0, 0);
            } catch (Exception e) {
                // Failing to toggle the keyboard is ignored
            }
            return true;
        }
        return false;
    }
}
