/*
 * Shows a sign-up form for name, username and password, checks it locally and posts a SignUpEvent
 * on the default EventBus. The response handlers, registered only between onResume and onPause,
 * close the progress dialog and the keyboard. On code 200 they store the new Person, bind the
 * device and open MainActivity; for 406, 409 and other codes they show a message. openSignUpForm
 * puts the fragment in the activity's container with the username prefilled, and eventID, read
 * from arguments or saved state, is forwarded to MainActivity.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SignInActivity;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ConfigureGcm;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.SoftKeyboardHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SignInService;
import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SignUpFormFragment extends Fragment {

    public static final String TAG = SignUpFormFragment.class.getName();

    private ToolbarActivity mainActivity = null;

    private Button buttonNext;
    private EditText editName;
    private EditText editUsername;
    private EditText editPassword;

    private ProgressDialog progressDialog;

    private int eventID = 0;

    /**
     * Argument key for the username or email prefilled into editUsername.
     */
    public static final String EMAIL_EXTRA = "EMAIL_EXTRA";

    private static final String EMAIL_REGEX = ".*@.*\\..*";
    private static final Pattern PATTERN = Pattern.compile(EMAIL_REGEX);


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments take priority, so saved state is read only when the fragment was created
        // without arguments.
        if (getArguments() != null) {
            eventID = getArguments().getInt("eventID", 0);
        } else {
            if (savedInstanceState != null) {
                eventID = savedInstanceState.getInt("eventID", 0);
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("eventID", eventID);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_signup, container, false);

        // Assigning views
        editName = (EditText) view.findViewById(R.id.editName);
        editUsername = (EditText) view.findViewById(R.id.editUsername);
        editPassword = (EditText) view.findViewById(R.id.editPassword);
        buttonNext = (Button) view.findViewById(R.id.buttonNext);

        // A missing or empty EMAIL_EXTRA leaves the field as the layout defines it.
        if (getArguments() != null && !getArguments().isEmpty()) {
            String email = getArguments().getString(EMAIL_EXTRA, "");

            if (email != null && !email.isEmpty()) {
                editUsername.setText(email);
            }
        }

        // set edittext behavior acconding to whether it requires an email or an username
        if (!GlobalContents.getCompanyTool(getActivity()).isUsername()) {
            // In email mode the field also gets an email hint, and signUp additionally tests the
            // text against PATTERN; in username mode it is plain text with the layout's own hint.
            editUsername.setInputType
                    (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            editUsername.setHint(getActivity().getString(R.string.hintUsername_email));
            editUsername.invalidate();
        } else {
            editUsername.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });

        // Focuses the name field and opens the keyboard as soon as the form is built.
        SoftKeyboardHelper.showKeyboardEditText(editName, getActivity());

        return view;
    }

    // Send as many fields as we know, to try to minimize user work
    public static void openSignUpForm(String userName, FragmentManager fragmentManager) {
        // The bundle holds only EMAIL_EXTRA, so for a fragment opened this way onCreate's
        // getInt("eventID", 0) yields 0.
        SignUpFormFragment fragment = new SignUpFormFragment();
        Bundle bundle = new Bundle();
        bundle.putString(SignUpFormFragment.EMAIL_EXTRA, userName);
        fragment.setArguments(bundle);
        // The transaction is tagged and added to the back stack under this fragment's TAG, so
        // lookups by SignUpFormFragment.TAG find it.
        fragmentManager.beginTransaction().replace(R.id.container, fragment, SignUpFormFragment.TAG)
                .addToBackStack(SignUpFormFragment.TAG).commit();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Events posted while the fragment is paused are not delivered, because it is unregistered
        // in onPause.
        EventBusHelper.register(EventBus.getDefault(), this);

        // The check uses ToolbarActivity's action bar, but the title is set through a
        // SignInActivity cast, so the host must be a SignInActivity.
        if (((ToolbarActivity) getActivity()).getSupportActionBar() != null) {
            ((SignInActivity) getActivity()).setToolbarTitle(getString(R.string.buttonSignUp));
        }
    }

    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Dismisses a dialog still showing when the fragment is destroyed, so it does not outlive
        // the screen that opened it.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
    }

    private void signUp() {

        // Every check runs and sets its own error, so all problems show at once before deciding
        // whether to send.
        boolean err = false;

        // Lengths are checked in order: a 4-character username gets errUsernameInvalid, a
        // 2-character one ends with errTextTooShort because the second setError replaces the
        // first, and 5 or more passes both.
        if (editUsername.getText().toString().length() < 5) {
            editUsername.setError(getString(R.string.errUsernameInvalid));
            err = true;
        }

        if (editUsername.getText().toString().length() < 3) {
            editUsername.setError(getString(R.string.errTextTooShort));
            err = true;
        }

        // The email shape check applies only when the company signs in by email; its message is a
        // fixed English string, not a resource.
        if (!GlobalContents.getCompanyTool(getActivity()).isUsername()) {

            String userName = editUsername.getText().toString();

            Matcher matcher = PATTERN.matcher(userName);

            if (!matcher.matches()) {
                ToastHelper.make("Please, use a valid email address!", getActivity());
                err = true;
            }
        }

        if (!err) {
            // progressDialog may still be null if no request was ever sent, so both response
            // handlers check it before dismissing. The user can cancel it.
            progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.signUpProgress), true, true);
            EventBus.getDefault().post(new SignInService.SignUpEvent(editName.getText().toString(), editUsername.getText().toString(),
                    editPassword.getText().toString()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignUpResponseEvent(final SignInService.SignUpResponseEvent signUpResponseEvent) {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // The keyboard is hidden before the null check, so even an empty response closes it.
        SoftKeyboardHelper.hideKeyboardEditText(editName, getActivity());

        // A null response ends here with no message; the dialog has already been dismissed.
        if (signUpResponseEvent.jsonResponse == null) {
            return;
        }

        switch (signUpResponseEvent.jsonResponse.code()) {
            case 200:
                /*
                 * In case all went well
                 * */
                if (signUpResponseEvent.jsonResponse.body() != null) {

                    // self is used as a JsonObject directly, and Person is built from it the same
                    // way as for a Facebook sign-in.
                    JsonObject jsonObject = signUpResponseEvent.jsonResponse.body().self;

                    final ContentHelper ch = ContentHelper.getContentHelper(getActivity());

                    Person authenticatedPerson = new Person(jsonObject);

                    GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
                    Event event = globalContents.getCurrentEvent();

                    // Without a current event, the new person is stored without the event-specific
                    // refresh.
                    if (event != null) {
                        authenticatedPerson.refresh(event, getActivity());
                    }

                    // Bind the device to the user so it can receive notifications and update other info
                    EventBus.getDefault().post(new PersonService.BindDeviceEvent(authenticatedPerson.getTokenID(), "0", ConfigureGcm.getInstance().getRegistrationId(getActivity())));

                    ch.insertAuthenticatedUser(authenticatedPerson, getActivity());

                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.putExtra("eventID", eventID);
                    // CLEAR_TOP with NEW_TASK, followed by finish(), leaves MainActivity without
                    // the sign-up screen beneath it in the task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
                break;
            // The snackbar's action opens the forgot-password form for the username carried in the
            // response event.
            case 406:
                /*
                 * In case username already exists
                 * */
                SnackbarHelper.make(getView(), R.string.toastUsernameAlreadyExists, R.string.toastRecoveryPassword,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SignInFormFragment.openForgotPasswordForm(mainActivity, signUpResponseEvent.username, getFragmentManager());
                            }
                        });
                break;
            case 409:
                /*
                 * In case not all fields were filled out
                 * */
                ToastHelper.make(R.string.toastEmptyFields, getActivity());
                break;
            default:
                /*
                 * In case an other error occurs
                 * */
                ToastHelper.make(R.string.toastNetworkError, getActivity());
                break;
        }
    }

    /**
     * Error events get the same dialog and keyboard cleanup as responses and always end with a
     * network-error toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignUpErrorEvent(SignInService.SignUpErrorEvent signUpErrorEvent) {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        SoftKeyboardHelper.hideKeyboardEditText(editName, getActivity());

        ToastHelper.make(R.string.toastNetworkError, getActivity());
    }

}
