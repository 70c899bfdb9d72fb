/*
 * Collects an email address and requests a password reset by posting a ForgotPasswordEvent. The
 * response and error handlers both dismiss the progress dialog, hide the keyboard and show a toast
 * for the outcome. The fragment listens to EventBus from onCreateView until onDestroyView, and
 * stays on screen after every outcome.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SoftKeyboardHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.SignInService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ForgotPasswordFormFragment extends Fragment {

    public static final String TAG = ForgotPasswordFormFragment.class.getName();
    /**
     * Argument key whose value pre-fills the email field.
     */
    public static final String EMAIL_EXTRA = "EMAIL_EXTRA";
    private Button buttonNext;
    private EditText editEmail;
    /**
     * Replaced on each valid submit by forgot, and dismissed by the handlers only if it is
     * showing.
     */
    private ProgressDialog progressDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_forgot_password, container, false);

        editEmail = (EditText) view.findViewById(R.id.editEmail);
        buttonNext = (Button) view.findViewById(R.id.buttonNext);


        // The field is pre-filled only when a non-empty email argument exists; otherwise it starts
        // empty.
        if (getArguments() != null && !getArguments().isEmpty()) {
            final String email = getArguments().getString(EMAIL_EXTRA, "");
            if (email != null && !email.isEmpty()) {
                editEmail.setText(email);
            }
        }


        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                forgot();
            }
        });

        // The keyboard opens for the email field as soon as the view is built.
        SoftKeyboardHelper.showKeyboardEditText(editEmail, getActivity());
        // The fragment is subscribed while its view exists, so a response that arrives while
        // paused still closes the progress dialog.
        EventBusHelper.register(EventBus.getDefault(), this);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistering here matches the register in onCreateView, so a rebuilt view registers
        // again.
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If there is no action bar, the title and up icon are left unchanged.
        if (((ToolbarActivity) getActivity()).getSupportActionBar() != null) {
            ((ToolbarActivity) getActivity()).getSupportActionBar().setTitle(R.string.dialog_change_password_title);
            ((ToolbarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((ToolbarActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.m_ic_action_cancel);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void forgot() {
        boolean hasError = false;

        if (editEmail.getText().toString().length() < 5) {
            editEmail.setError(getString(R.string.errUsernameInvalid));
            hasError = true;
        }

        if (!hasError) {
            // The final true makes the dialog indeterminate; it stays until a response or error
            // event arrives.
            progressDialog = ProgressDialog.show(getActivity(),
                    "",
                    getActivity().getString(R.string.progress_please_wait),
                    true);

            // The text is sent untrimmed, exactly as typed.
            EventBus.getDefault().post(new SignInService.ForgotPasswordEvent(editEmail.getText().toString()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onForgotPasswordResponseEvent(SignInService.ForgotPasswordResponseEvent event){

      // The dialog may be null if no request was made from this fragment.
      if (progressDialog != null && progressDialog.isShowing())
         progressDialog.dismiss();

         SoftKeyboardHelper.hideKeyboardEditText(editEmail, getActivity());

         // A null response still clears the dialog and keyboard, but shows no toast.
         if (event.jsonResponse != null){
          switch (event.jsonResponse.code()) {
            case 200:
              ToastHelper.make(R.string.toastForgotPasswordOk, getActivity());
              break;

            case 404:
              ToastHelper.make(R.string.toastEmailNotFound, getActivity());
              break;

            case 409:
              ToastHelper.make(R.string.toastEmptyFields, getActivity());
              break;

            // Any code other than 200, 404 and 409, such as 500, is shown as a network error.
            default:
                ToastHelper.make(R.string.toastNetworkError, getActivity());
                break;
        }
      }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onForgotPasswordErrorEvent(SignInService.ForgotPasswordErrorEvent event){

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        SoftKeyboardHelper.hideKeyboardEditText(editEmail, getActivity());
        ToastHelper.make(R.string.toastNetworkError, getActivity());

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // Pops this fragment's child back stack, then still passes the item to super and
            // returns its result.
            getChildFragmentManager().popBackStack();
        }

        return super.onOptionsItemSelected(item);
    }
}
