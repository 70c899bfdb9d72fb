/*
 * Shows the sign-in form, validates the credentials and runs sign-in through the default EventBus:
 * signIn posts a SignInEvent, and the subscriber methods, active only between onResume and
 * onPause, react to the result. On success the returned JSON becomes the authenticated Person, who
 * is refreshed for the current event, bound to the device's push registration ID and stored, and
 * MainActivity is restarted with the event ID. The event ID arrives in the arguments, survives
 * recreation through the saved state and is passed on to the sign-up form. The static helpers swap
 * the activity's split layout for the single container before replacing the fragment there.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ConfigureGcm;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.SoftKeyboardHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SignInService;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * *****************************************************************
 * Class which represents the sign in form of the User.
 * *****************************************************************
 */
public class SignInFormFragment extends Fragment {

    public static final String TAG = SignInFormFragment.class.getName();
    private ProgressDialog progressDialog;

    /**
     * Set in onViewCreated; the snackbar branches read its coordinatorLayout, so they depend on
     * the view having been created.
     */
    private ToolbarActivity mainActivity = null;

    // Views
    private EditText editUsername;
    private Button buttonNext;
    private EditText editPassword;

    // ID of the event that has been passed through arguments
    private int eventID = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments take priority because a fragment created with arguments gets them back on
        // recreation, so the saved value is read only when there are none.
        if (getArguments() != null) {
            eventID = getArguments().getInt("eventID", 0);

        } else if (savedInstanceState != null) {
            eventID = savedInstanceState.getInt("eventID", 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the event ID for a fragment that was created without arguments.
        outState.putInt("eventID", eventID);
    }

    /**
     * @return Bundle holding the event ID
     */
    private Bundle buildArguments() {
        Bundle bundle = new Bundle();
        bundle.putInt("eventID", eventID);
        return bundle;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_signin, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity = (ToolbarActivity) getActivity();

        editUsername = (EditText) view.findViewById(R.id.editUsername);
        editPassword = (EditText) view.findViewById(R.id.editPassword);
        buttonNext = (Button) view.findViewById(R.id.buttonNext);
        LinearLayout buttonForgotPassword = (LinearLayout) view.findViewById(R.id.buttonForgotPassword);

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        // The company tool's registration flag decides this: when it is off, the sign-up button is
        // hidden and never wired.
        if (!GlobalContents.getCompanyTool(getActivity()).isRegistration()) {
            view.findViewById(R.id.buttonSignUp).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.buttonSignUp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The replace is not added to the back stack, so this form is dropped rather
                    // than kept underneath.
                    changeScreen(mainActivity);
                    Fragment signUpFormFragment = new SignUpFormFragment();
                    signUpFormFragment.setArguments(buildArguments());
                    getFragmentManager().
                            beginTransaction().
                            replace(R.id.container, signUpFormFragment, SignUpFormFragment.TAG).
                            commit();
                }
            });
        }


        if (buttonForgotPassword != null) {
            // Acts on ACTION_UP only and opens the form with an empty email; that event returns
            // true as consumed, and every other action returns false.
            buttonForgotPassword.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean result = false;

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        openForgotPasswordForm(mainActivity, "", getFragmentManager());
                        result = true;
                    }

                    return result;

                }
            });
        }
    }

    /**
     * Hides the split layout and shows the single container so a fragment replaced into that
     * container is visible; a view that is absent is skipped, and a null activity changes nothing.
     */
    public static void changeScreen(Activity activity) {
        if (activity != null) {
            View splitLayout = activity.findViewById(R.id.layoutSplitFragment);
            if (splitLayout != null)
                splitLayout.setVisibility(View.GONE);

            View container = activity.findViewById(R.id.container);
            if (container != null)
                container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The name goes in as "EMAIL_EXTRA": empty when opened from the link, and the looked-up
     * username when reached through the account events.
     */
    public static void openForgotPasswordForm(Activity activity, String userName, FragmentManager fragmentManager) {
        Fragment forgotPasswordFormFragment = new ForgotPasswordFormFragment();
        Bundle bundle = new Bundle();
        bundle.putString("EMAIL_EXTRA", userName);
        forgotPasswordFormFragment.setArguments(bundle);
        changeScreen(activity);
        fragmentManager.
                beginTransaction().
                replace(R.id.container, forgotPasswordFormFragment, ForgotPasswordFormFragment.TAG).
                commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);

        // The cast requires a ToolbarActivity host; the up button becomes a cancel icon when an
        // action bar exists.
        if (((ToolbarActivity) getActivity()).getSupportActionBar() != null) {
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

    /**
     * This method processes the access the application by the user.
     */
    public void signIn() {
        boolean error = false;

        // If the username has less than 5 characters
        if (editUsername.getText().toString().length() < 5) {
            editUsername.setError(getString(R.string.errUsernameInvalid));
            error = true;
        }

        // If the password has less than 3 characters
        if (editPassword.getText().toString().length() < 3) {
            editPassword.setError(getString(R.string.errTextTooShort));
            error = true;
        }

        if (!error) {
            // The dialog can be cancelled by the user and otherwise stays until a response or error
            // event arrives.
            progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.signInProgress), true, true);
            // The service answers with a SignInResponseEvent or a SignInErrorEvent, handled below.
            EventBus.getDefault().post(new SignInService.SignInEvent(editUsername.getText().toString(), editPassword.getText().toString()));
        }
    }

    /**
     * Called when the sign in request has received a response
     *
     * @param signInResponseEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignInResponseEvent(SignInService.SignInResponseEvent signInResponseEvent) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        SoftKeyboardHelper.hideKeyboardEditText(editUsername, getActivity());

        if (signInResponseEvent.jsonResponse != null) {
            switch (signInResponseEvent.jsonResponse.code()) {
                case 200:
                    // A 200 with no body only closes the dialog and keyboard.
                    if (signInResponseEvent.jsonResponse.body() != null) {
                        JsonObject body = signInResponseEvent.jsonResponse.body().self;
                        ContentHelper ch = ContentHelper.getContentHelper(getActivity());

                        // The Person is built from the body's "self" JSON object, which supplies
                        // the token used below.
                        Person authenticatedPerson = new Person(body);

                        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
                        Event event = globalContents.getCurrentEvent();
                        // Refreshes the person only when a current event is set.
                        if (event != null)
                            authenticatedPerson.refresh(event, getActivity());

                        // Posts the new token together with the push registration ID from
                        // ConfigureGcm so the service can bind this device.
                        EventBus.getDefault().post(new PersonService.BindDeviceEvent(authenticatedPerson.getTokenID(), "0", ConfigureGcm.getInstance().getRegistrationId(getActivity())));

                        // The user is stored before MainActivity starts, so the new activity can
                        // read the signed-in user.
                        ch.insertAuthenticatedUser(authenticatedPerson, getActivity());

                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        // CLEAR_TOP removes activities above an existing MainActivity in the task,
                        // and finishing the host activity then closes the sign-in screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("eventID", eventID);
                        getActivity().startActivity(intent);
                        getActivity().finish();
                    }
                    break;
                case 401:
                    // On 401 the password field is marked, and the snackbar action posts
                    // VerifyAccountEvent with the username the response carries; the account
                    // lookup events below then open the forgot-password form.
                    editPassword.setError(getString(R.string.passwordIncorrect));
                    SnackbarHelper.make(getView(), R.string.passwordIncorrect, R.string.toastRecoveryPassword,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    EventBus.getDefault().post(new PersonService.VerifyAccountEvent(signInResponseEvent.username));
                                }
                            });
                    break;
                case 409:
                    // snack empty fields
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastEmptyFields);
                    break;
                case 400:
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.text_forgot_password);
                    break;
                default:
                    // snack network error
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastNetworkError);
                    break;
            }
        }
    }

    /**
     * Called when an error has occurred while performing the sign in
     *
     * @param signInErrorEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignInErrorEvent(SignInService.SignInErrorEvent signInErrorEvent) {
        // Raised when no response arrived; the form stays open for another attempt.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        SoftKeyboardHelper.hideKeyboardEditText(editUsername, getActivity());

        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
    }

    /**
     * Whether or not the account is found, the forgot-password form opens prefilled with the
     * username, so the outcome changes nothing here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountFoundEvent(PersonService.AccountFoundEvent accountFoundEvent) {
        openForgotPasswordForm(mainActivity, accountFoundEvent.username, getFragmentManager());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountNotFoundEvent(PersonService.AccountNotFoundEvent accountNotFoundEvent) {
        openForgotPasswordForm(mainActivity, accountNotFoundEvent.username, getFragmentManager());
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
