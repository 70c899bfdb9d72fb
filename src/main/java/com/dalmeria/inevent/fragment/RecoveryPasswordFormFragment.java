/*
 * Collects a new password for an account identified by a token passed in the fragment arguments,
 * and hands the change request to the sign-in service over the default EventBus. onCreateView
 * builds a Person that holds only that token, and the Next button runs recovery, which checks the
 * length, shows a blocking progress dialog and posts a ChangePasswordEvent. The fragment is
 * subscribed only while resumed, so the response or error event that closes the dialog must arrive
 * between onResume and onPause. A successful change finishes the host activity.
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
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SoftKeyboardHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.SignInService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecoveryPasswordFormFragment extends Fragment {

	/**
	 * Shown by recovery and dismissed by either response handler; it stays null until a submission
	 * passes validation.
	 */
	private ProgressDialog progressDialog;

	public static final String TAG = RecoveryPasswordFormFragment.class.getName();
	public static final String TOKEN_ID_EXTRA = "TOKEN_ID_EXTRA";

	private EditText editNewPassword;
	/**
	 * Stays null when the arguments are missing or empty, or hold an empty token; recovery then
	 * posts no change event.
	 */
	private Person user;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_new_password, container, false);

		editNewPassword = (EditText) view.findViewById(R.id.editNewPassword);
		Button buttonNext = (Button) view.findViewById(R.id.buttonNext);

		if (getArguments() != null && !getArguments().isEmpty()) {
			// The "" default lets the empty check below treat a missing key like an absent token.
			String tokenId = getArguments().getString(TOKEN_ID_EXTRA, "");
			if (tokenId != null && !tokenId.isEmpty()) {
				user = new Person();
				user.setTokenID(tokenId);
			}
		}

		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recovery();
			}
		});

		// Opens the soft keyboard on the password field as soon as the form is built.
		SoftKeyboardHelper.showKeyboardEditText(editNewPassword, getActivity());

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause limits the subscriber methods to the
		// resumed fragment.
		EventBusHelper.register(EventBus.getDefault(), this);

		// The cast requires a ToolbarActivity host; when it has an action bar, it gets the title
		// and a cancel icon as its up indicator.
		if (((ToolbarActivity) getActivity()).getSupportActionBar() != null) {
			((ToolbarActivity) getActivity()).getSupportActionBar().setTitle(R.string.recovery_password);
			((ToolbarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			((ToolbarActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.m_ic_action_cancel);
		}
	}

	@Override
	public void onPause() {
		EventBusHelper.unregister(EventBus.getDefault(), this);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		super.onDestroy();
	}

	public void recovery() {
		boolean err = false;
		// If the new password has less than 5 characters.
		if (editNewPassword.getText().toString().length() < 5) {
			editNewPassword.setError(getString(R.string.errTextTooShort));
			err = true;
		}

		if (!err) {
			// The dialog can be cancelled by the user and otherwise stays until a response or error
			// event arrives.
			if (user != null) {
				progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.progress_please_wait), true, true);
				EventBus.getDefault().post(new SignInService.ChangePasswordEvent(editNewPassword.getText().toString(), user));
			}
		}
	}

	/**
	 * Called when the change password request has received a response
	 *
	 * @param changePasswordResponseEvent
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onChangePasswordResponseEvent(SignInService.ChangePasswordResponseEvent changePasswordResponseEvent) {
		// The isShowing check stops a second event from dismissing a dialog that is already
		// closed.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

		SoftKeyboardHelper.hideKeyboardEditText(editNewPassword, getActivity());

		// A null response is ignored; only the dialog and keyboard are cleared.
		if (changePasswordResponseEvent.jsonResponse != null) {
			// Branches on the response status code: 200 confirms the update and finishes the host
			// activity, 403 means the recovery link was already used, and 404, 409 and every other
			// code show the network error message.
			switch (changePasswordResponseEvent.jsonResponse.code()) {
				case 200:
					ToastHelper.make(R.string.snackbar_text_password_updated, getActivity());
					getActivity().finish();
					break;
				case 404:
					ToastHelper.make(R.string.snackbar_text_network_error, getActivity());
					break;
				case 403:
					// recovery link already used
					ToastHelper.make(R.string.link_already_used, getActivity());
					break;
				case 409:
					ToastHelper.make(R.string.snackbar_text_network_error, getActivity());
					break;
				default:
					// network error
					ToastHelper.make(R.string.snackbar_text_network_error, getActivity());
					break;
			}
		}
	}

	/**
	 * Called when an error has occurred while changing the password
	 *
	 * @param changePasswordErrorEvent
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onChangePasswordErrorEvent(SignInService.ChangePasswordErrorEvent changePasswordErrorEvent) {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

		SoftKeyboardHelper.hideKeyboardEditText(editNewPassword, getActivity());

		// Raised when no response arrived; the form stays open for another attempt.
		ToastHelper.make(R.string.toastNetworkError, getActivity());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Home is the up button set with the cancel icon in onResume; the call still falls
			// through to the superclass.
			case android.R.id.home:
				// handle close button click here
				getChildFragmentManager().popBackStack();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
