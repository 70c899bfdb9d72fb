/*
 * Sign-up dialog on the support AlertDialog that keeps its name, username and password inputs and
 * its two buttons for callers. Inputs are captured whenever a view is set; buttons are captured
 * only when the dialog shows, so callers read them from their show listener or later.
 */
package com.dalmeria.inevent.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dalmeria.inevent.R;

public class SignUpDialog extends AlertDialog {
    private int layoutId;

    private EditText editName;
    private EditText editUsername;
    private EditText editPassword;

    private Button buttonPositive;
    private Button buttonNegative;

    public SignUpDialog(Context context) {
        super(context);
    }

    public SignUpDialog(Context context, int theme, int layoutId) {
        super(context, theme);
        this.layoutId = layoutId;
    }

    public SignUpDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener, int layoutId) {
        super(context, cancelable, cancelListener);
        this.layoutId = layoutId;
    }

    public SignUpDialog setLayout (int layoutId) {
        this.layoutId = layoutId;

        return this;
    }

    public SignUpDialog inflate (LayoutInflater inflater, ViewGroup container) {
        // The container only supplies layout parameters and is not attached to; setView then gives
        // the view to the dialog and captures the inputs.
        View v = inflater.inflate(R.layout.dialog_signup, container, false);
        this.setView(v);

        return this;
    }

    @Override
    public void setView(View view) {
        super.setView(view);

        // The lookups happen here, so the EditText getters return null until a view is set, and an
        // id missing from the view also yields null.
        editName = (EditText) view.findViewById(R.id.editName);
        editUsername = (EditText) view.findViewById(R.id.editUsername);
        editPassword = (EditText) view.findViewById(R.id.editPassword);
    }

    @Override
    public void setOnShowListener(final DialogInterface.OnShowListener listener) {
        // Buttons exist only once the dialog is showing, so they are captured in a wrapper around
        // the caller's listener; a null listener is accepted and still installs the capture.
        super.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                buttonPositive = getButton(BUTTON_POSITIVE);
                buttonNegative = getButton(BUTTON_NEGATIVE);

                if (listener != null) {
                    listener.onShow(dialog);
                }
            }
        });
    }

    // Getters
    public EditText getEditName() {
        return editName;
    }

    public EditText getEditUsername() {
        return editUsername;
    }

    public EditText getEditPassword() {
        return editPassword;
    }

    /**
     * Stays null unless the dialog has shown after a listener, even null, was set through
     * setOnShowListener.
     */
    public Button getButtonPositive() {
        return buttonPositive;
    }

    public Button getButtonNegative() {
        return buttonNegative;
    }
}
