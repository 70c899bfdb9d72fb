/*
 * Collects a registration form of name, email, password with confirmation, role and company,
 * checks it field by field, and passes the values as a JSON object to the registered listener.
 * Field labels come from the hosting PrinterActivity through getTextForKey, with local string
 * resources as the default text. A caller can ask for the form to be wiped with setClearViews,
 * which takes effect on the next onResume. The form is also wiped on every back or up press before
 * the mode selector screen is loaded.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.inevent.PrinterActivity;
import com.dalmeria.inevent.R;
import com.google.gson.JsonObject;

public class PrinterRegistrationFragment extends PrinterActivity.PrinterFragment {

    public static final String TAG = "$PRegistration";

    private OnRegistrationListener onRegistrationListener = null;
    /**
     * Set by setClearViews and reset by onResume, so a requested wipe happens once, on the next
     * resume.
     */
    private boolean clearViews = false;
    /**
     * The view given to onViewCreated, kept so clearViews can still reach the form when getView
     * returns null.
     */
    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onOptionsItemSelected to receive the home item, which is routed to
        // onBackPressed.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_printer_registration, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button button = (Button)view.findViewById(R.id.btnDone);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyFields();
            }
        });

        TextView TextName = (TextView)view.findViewById(R.id.text_name);
        TextView TextEmail = (TextView)view.findViewById(R.id.text_email);
        TextView TextPassword = (TextView)view.findViewById(R.id.text_password);
        TextView TextRetry = (TextView)view.findViewById(R.id.text_repassword);
        TextView TextRole = (TextView)view.findViewById(R.id.text_role);
        TextView TextCompany = (TextView)view.findViewById(R.id.text_company);

        // Each label asks the activity for text under a key and passes the resource string as the
        // default; the confirmation label uses its own resource string.
        TextName.setText(activity.getTextForKey("formName", getString(R.string.printer_registration_field_name)));
        TextEmail.setText(activity.getTextForKey("formEmail", getString(R.string.printer_registration_field_email)));
        TextPassword.setText(activity.getTextForKey("formPassword", getString(R.string.printer_registration_field_password)));
        TextRetry.setText(getString(R.string.printer_registration_field_repassword));
        TextRole.setText(activity.getTextForKey("formRole", getString(R.string.printer_registration_field_role)));
        TextCompany.setText(activity.getTextForKey("formCompany", getString(R.string.printer_registration_field_company)));

        this.view = view;
    }

    /**
     * Walks the view tree depth first, emptying every EditText and removing its error marker;
     * nested groups are searched recursively and other views are left alone.
     */
    private void clearViews(ViewGroup view) {
        View v;
        for (int i=0; i<view.getChildCount(); i++) {
            v = view.getChildAt(i);
            if (v instanceof EditText) {
                ((EditText) v).setText("");
                ((EditText) v).setError(null);
            } else if (v instanceof ViewGroup){
                clearViews((ViewGroup)v);
            }
        }
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, marking and focusing that
     * field. For example, a name of "Ana" with email "a@b" (3 characters) stops at the email
     * check, so the password is never examined.
     */
    private void verifyFields() {
        JsonObject formData;
        // Once the view has been destroyed, a click does nothing.
        View view = getView();

        if (view != null) {
            EditText editName       = (EditText)view.findViewById(R.id.edit_name);
            EditText editEmail      = (EditText)view.findViewById(R.id.edit_email);
            EditText editPassword   = (EditText)view.findViewById(R.id.edit_password);
            EditText editRetry      = (EditText)view.findViewById(R.id.edit_repassword);
            EditText editRole       = (EditText)view.findViewById(R.id.edit_role);
            EditText editCompany    = (EditText)view.findViewById(R.id.edit_company);

            String name         = editName.getText().toString();
            String email        = editEmail.getText().toString();
            String password     = editPassword.getText().toString();
            String repassword   = editRetry.getText().toString();
            String role         = editRole.getText().toString();
            String company      = editCompany.getText().toString();

            if (name.isEmpty()) {
                editName.setError(getString(R.string.errFieldRequired));
                editName.requestFocus();
            } else if (email.length() < 5) {
                editEmail.setError(getString(R.string.errUsernameInvalid));
                editEmail.requestFocus();
            } else if (password.length() < 3) {
                editPassword.setError(getString(R.string.errPasswordTooShort));
                editPassword.requestFocus();
            } else if (!password.equals(repassword)) {
                editRetry.setError(getString(R.string.errPasswordDoesNotMatch));
                editRetry.requestFocus();
            } else if (role.isEmpty()) {
                editRole.setError(getString(R.string.errFieldRequired));
                editRole.requestFocus();
            } else if (company.isEmpty()) {
                editCompany.setError(getString(R.string.errFieldRequired));
                editCompany.requestFocus();
            } else {
                // Only reached when every check passes; the confirmation password is compared but
                // not included.
                formData = new JsonObject();
                formData.addProperty("name", name);
                formData.addProperty("email", email);
                formData.addProperty("password", password);
                formData.addProperty("role", role);
                formData.addProperty("company", company);

                // With no listener set, a valid form is built and then dropped.
                if (onRegistrationListener != null) {
                    onRegistrationListener.onRegistered(formData);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (clearViews) {
            // The flag is cleared before wiping so that a later resume does not wipe the form
            // again.
            clearViews = false;
            clearViews();
        }
    }

    public void setClearViews() {
        clearViews = true;
    }

    /**
     * Prefers the live view and falls back to the one stored in onViewCreated; if both are null,
     * nothing is cleared.
     */
    private void clearViews() {
        if (getView() != null)
            clearViews((ViewGroup) getView());
        else if (view != null) {
            clearViews((ViewGroup) view);
        }
    }

    @Override
    public boolean onBackPressed() {
        // The form is emptied on every back press, even when lockScreen keeps the user on this
        // screen.
        clearViews();
        // The activity is taken from the host when the inherited field is not set yet.
        if (activity == null)
            activity = (PrinterActivity) getActivity();

        // Only switches to ModeSelector when the screen is not locked. Returning true in both
        // cases marks the back press as handled.
        if (!activity.lockScreen)
            activity.loadFragment(PrinterActivity.Screen.ModeSelector, PrinterActivity.Screen.Registration);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button behaves exactly like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    // Listeners -------------------------------------------------------------------------

    public interface OnRegistrationListener {
        /**
         * Receives the checked form with the keys name, email, password, role and company.
         */
        void onRegistered(JsonObject formData);
    }

    public OnRegistrationListener getOnRegistrationListener() {
        return onRegistrationListener;
    }

    public void setOnRegistrationListener(OnRegistrationListener onRegistrationListener) {
        this.onRegistrationListener = onRegistrationListener;
    }
}
