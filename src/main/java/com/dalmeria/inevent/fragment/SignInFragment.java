/*
 * Builds the sign-in screen for SignInActivity. It inflates a plain layout or one with social
 * buttons, depending on which methods the company's CompanyTool enables, then puts
 * SignInFormFragment into the activity's bottom container. The Facebook button logs in through
 * SimpleFacebook and posts the access token on the default EventBus. While subscribed between
 * onResume and onPause, the fragment takes the success or error event back, stores the
 * authenticated Person and opens MainActivity. LinkedIn and QR-code buttons hand off to other
 * activities, and eventID, read from the arguments or saved state, is passed to every screen
 * opened from here.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ScannerActivity;
import com.dalmeria.inevent.SignInActivity;
import com.dalmeria.inevent.SignInWithLinkedInActivity;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.ConfigureGcm;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SignInService;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;
import com.sromku.simple.fb.listeners.OnLoginListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Suppresses lint's API-level warnings for the whole class.
 */
@SuppressLint("NewApi")
public class SignInFragment extends Fragment {

    public static final String TAG = JoinFragment.class.getName();

    /**
     * Assigned in onCreateView by casting getActivity(), so the fragment must be hosted by a
     * SignInActivity; the Facebook handler writes its facebookLogin and mSimpleFacebook fields
     * directly.
     */
    private SignInActivity mainActivity = null;

    /**
     * These three button views are assigned only when the social-network layout is inflated and
     * stay null when noSN is true, which is why each use of them is guarded by !noSN.
     */
    private View loginFacebook;
    private View loginLinkedIn;
    private View loginQrCode;

    private ProgressDialog dialog = null;

    /**
     * Stays 0 when neither arguments nor saved state supply it; it is forwarded unchanged to the
     * form fragment, the scanner and MainActivity.
     */
    private int eventID = 0;
    /**
     * True only when the company enables none of Facebook, LinkedIn or QR-code login; it records
     * which layout was inflated and whether the social separator may be shown again when the
     * keyboard hides.
     */
    private boolean noSN = false;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments take priority: when they exist, savedInstanceState is never read, so the value
        // saved below is used only by an instance created without arguments.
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
        // Persists eventID under the same key onCreate reads, so an instance recreated without
        // arguments can restore it.
        outState.putInt("eventID", eventID);
    }


    /**
     * Uses the same "eventID" key that onCreate reads, so SignInFormFragment receives the same
     * event context.
     */
    private Bundle buildArguments() {
        Bundle bundle = new Bundle();
        bundle.putInt("eventID", eventID);
        return bundle;
    }


    // Show the illustration and delegate the choose of another sign-in method on another fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get context
        mainActivity = (SignInActivity) getActivity();

        // INFLATE THE RIGHT VIEW DEPENDING ON THE TYPE OF SIGNIN OF THE COMPANY
        View rootView;

        CompanyTool companyTool = GlobalContents.getCompanyTool(getActivity());

        // With no social method enabled, the no_sn layout is used and the activity's social
        // separator is hidden, since there are no buttons to separate.
        if (!companyTool.isFacebookLogin()
                && !companyTool.isLinkedInLogin()
                && !companyTool.isQrCodeLogin()) {

            rootView = inflater.inflate(R.layout.fragment_signin_no_sn, container, false);
            noSN = true;
            mainActivity.findViewById(R.id.socialSeparator).setVisibility(View.GONE);

        } else {

            rootView = inflater.inflate(R.layout.fragment_signin_sn, container, false);

            // Assigning variables
            loginFacebook = rootView.findViewById(R.id.buttonFacebook);
            loginLinkedIn = rootView.findViewById(R.id.buttonLinkedIn);
            loginQrCode = rootView.findViewById(R.id.buttonQrCode);

            TextView textDisclaimer = (TextView) rootView.findViewById(R.id.textDisclaimer);

            textDisclaimer.setText(getString(R.string.signInDisclaimer));

            // Each disabled method's button is hidden here; handleTypesOfSignIn later applies the
            // same visibilities again.
            if (!companyTool.isFacebookLogin()) {
                loginFacebook.setVisibility(View.GONE);
            }

            if (!companyTool.isLinkedInLogin()) {
                loginLinkedIn.setVisibility(View.GONE);
            }

            if (!companyTool.isQrCodeLogin()) {
                loginQrCode.setVisibility(View.GONE);
            }
        }

        // noSN is false whenever QR-code login is enabled, so loginQrCode has been assigned by the
        // time the listener is attached.
        if (companyTool.isQrCodeLogin() && !noSN) {
            loginQrCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ScannerActivity.class);
                    intent.putExtra("eventID", eventID);
                    intent.putExtra("type", QrCodeScannerHelper.TYPE.LOGIN);
                    getActivity().startActivity(intent);
                    // Finishing the sign-in activity while the scanner starts takes it off the
                    // back stack, so leaving the scanner does not return here.
                    getActivity().finish();
                }
            });
        }

        // Show only the sign-in buttons enabled for the company
        handleTypesOfSignIn(companyTool, noSN);

        // Set keyboard listener to show/hide illustration
        mainActivity.setOnKeyboardDisplayListener(new ToolbarActivity.OnKeyboardDisplayListener() {
            // Collapses the top container to weight 0 and gives the bottom container weight 1, so
            // the form fills the space the keyboard leaves; the casts require both containers to
            // have LinearLayout layout params.
            @Override public void onShow() {
                // Hide the top part of SignInActivity
                View containerTop = mainActivity.findViewById(R.id.containerTop);
                View containerBottom = mainActivity.findViewById(R.id.containerBottom);

                containerTop.setVisibility(View.GONE);
                mainActivity.findViewById(R.id.socialSeparator).setVisibility(View.GONE);

                LinearLayout.LayoutParams lp;

                lp = (LinearLayout.LayoutParams) containerTop.getLayoutParams();
                if (lp != null) {
                    lp.weight = 0.0f;
                    containerTop.setLayoutParams(lp);
                }

                lp = (LinearLayout.LayoutParams) containerBottom.getLayoutParams();
                if (lp != null) {
                    lp.weight = 1.0f;
                    containerBottom.setLayoutParams(lp);
                }
            }

            // Restores the 0.35/0.65 split between top and bottom; the separator comes back only
            // when social buttons exist, matching what onCreateView hid.
            @Override public void onHide() {
                // Show illustration again
                View containerTop = mainActivity.findViewById(R.id.containerTop);
                View containerBottom = mainActivity.findViewById(R.id.containerBottom);
                containerTop.setVisibility(View.VISIBLE);

                if (!noSN) mainActivity.findViewById(R.id.socialSeparator).setVisibility(View.VISIBLE);

                LinearLayout.LayoutParams lp;

                lp = (LinearLayout.LayoutParams) containerTop.getLayoutParams();
                if (lp != null) {
                    lp.weight = 0.35f;
                    containerTop.setLayoutParams(lp);
                }

                lp = (LinearLayout.LayoutParams) containerBottom.getLayoutParams();
                if (lp != null) {
                    lp.weight = 0.65f;
                    containerBottom.setLayoutParams(lp);
                }
            }
        });

        // Switches the activity from its single container to the split layout, whose bottom half
        // holds the form.
        mainActivity.findViewById(R.id.layoutSplitFragment).setVisibility(View.VISIBLE);
        mainActivity.findViewById(R.id.container).setVisibility(View.GONE);


        // Goto the bottom part
        Fragment fragment = new SignInFormFragment();
        fragment.setArguments(buildArguments());
        // replace() removes any fragment already in containerBottom before adding the new form, so
        // re-running onCreateView leaves one form rather than stacking them.
        getFragmentManager().beginTransaction().replace(R.id.containerBottom, fragment, SignInFormFragment.TAG).commit();


        // Set onClickListener for FACEBOOK
        if (companyTool.isFacebookLogin() && !noSN) {
            loginFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    mainActivity.facebookLogin = true;

                    Permission[] permissions = new Permission[] {
                            Permission.EMAIL
                    };

                    // Only the email permission is requested; the configuration is rebuilt and set
                    // on every click before SimpleFacebook.getInstance is asked for the instance
                    // tied to the activity.
                    SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
                            .setAppId(getString(R.string.fb_id))
                            .setNamespace("com.dalmeria.inevent")
                            .setPermissions(permissions)
                            .build();

                    SimpleFacebook.setConfiguration(configuration);

                    mainActivity.mSimpleFacebook = SimpleFacebook.getInstance(mainActivity);

                    mainActivity.mSimpleFacebook.login(new OnLoginListener() {
                        @Override
                        public void onLogin(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions) {

                            // The dialog is created only here, after a successful Facebook login.
                            // The sign-in event handlers dismiss it only if this line has run.
                            dialog = ProgressDialog.show(mainActivity, "", getString(R.string.signInProgress), true);
                            // The handlers below subscribe to FacebookSignedInEvent and
                            // FacebookSignInErrorEvent and get them only while this fragment is
                            // registered, between onResume and onPause.
                            EventBus.getDefault().post(new SignInService.FacebookDoSignInEvent(accessToken));
                        }

                        // Cancelling leaves the screen as it is: no dialog was shown yet, so there
                        // is nothing to dismiss.
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onException(Throwable throwable) {
                            ToastHelper.make(R.string.toastNetworkError, mainActivity);
                        }

                        @Override
                        public void onFail(String reason) {
                            // Any failure reason is shown as a request to accept permissions,
                            // whatever the reason text says.
                            ToastHelper.make(R.string.toastAcceptPermissions, mainActivity);
                        }
                    });
                }
            });
        }

        // Set onClickListenr for LINKEDIN
        if (companyTool.isLinkedInLogin() && !noSN) {
            loginLinkedIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mainActivity, SignInWithLinkedInActivity.class);
                    // Started from the activity, not the fragment, so the result carrying
                    // Codes.FOR_LOGIN_LINKEDIN arrives in the activity's onActivityResult.
                    mainActivity.startActivityForResult(intent, Codes.FOR_LOGIN_LINKEDIN);
                    mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.none);
                }
            });
        }

        // Set onClickListener for TERMOS E CONDICOES DE USO
        TextView textTerms = (TextView) rootView.findViewById(R.id.textTerms);

        // The inflated layout may lack textTerms, hence the null check before attaching the
        // listener.
        if (textTerms != null) {
            textTerms.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    // Acts only on ACTION_UP, returning true for it and false for every other
                    // action.
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                        // getActivity() is null once the fragment has detached, so the agreement
                        // URL is looked up and opened only while an activity is attached.
                        if (getActivity() != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalContents
                                    .getCompanyTool(getActivity())
                                    .getAgreement(getActivity())));

                            startActivity(intent);
                        }
                        return true;
                    }
                    return false;
                }
            });
        }

        return rootView;
    }

    /**
     * Event triggered when a valid authentication is received from the facebook sign-in request
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFacebookSignedInEvent(SignInService.FacebookSignedInEvent facebookSignedInEvent) {
        // dialog is non-null only if onLogin ran in this fragment instance. If the event reaches a
        // fragment that never showed the dialog, there is nothing to dismiss.
        if (dialog != null) dialog.dismiss();
        // A null body is turned into a FacebookSignInErrorEvent, which onFacebookSignInErrorEvent
        // turns into a network-error toast if the fragment is still registered.
        if (facebookSignedInEvent.jsonResponse.body() != null) {

            final ContentHelper ch = ContentHelper.getContentHelper(mainActivity);

            // The response's self element must be a JSON object, because Gson's getAsJsonObject
            // throws for any other element type.
            Person authenticatedPerson = new Person(facebookSignedInEvent.jsonResponse.body().self.getAsJsonObject());

            GlobalContents globalContents = GlobalContents.getGlobalContents(mainActivity);
            Event event = globalContents.getCurrentEvent();

            // Without a current event, the person is stored without the event-specific refresh.
            if (event != null) {
                authenticatedPerson.refresh(event, mainActivity);
            }

            // Bind the device to the user so it can receive notifications and update other info
            EventBus.getDefault().post(new PersonService.BindDeviceEvent(authenticatedPerson.getTokenID(), "0", ConfigureGcm.getInstance().getRegistrationId(getActivity())));

            ch.insertAuthenticatedUser(authenticatedPerson, mainActivity);

            Intent intent = new Intent(mainActivity, MainActivity.class);
            intent.putExtra("eventID", eventID);
            // CLEAR_TOP with NEW_TASK, followed by finish(), leaves MainActivity without the
            // sign-in screen beneath it in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mainActivity.startActivity(intent);
            mainActivity.finish();
        } else {
            EventBus.getDefault().post(new SignInService.FacebookSignInErrorEvent());
        }
    }

    /**
     * Event triggered when an error occurs while resolving the facebook sign-in request
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFacebookSignInErrorEvent(SignInService.FacebookSignInErrorEvent facebookSignedInEvent) {
        // Also reached through onFacebookSignedInEvent when the response body is null; dialog is
        // null if the Facebook login never completed in this instance.
        if (dialog != null) dialog.dismiss();
        ToastHelper.make(R.string.toastNetworkError, mainActivity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar is styled only when the host, cast to ToolbarActivity, has a support action
        // bar.
        if (((ToolbarActivity) getActivity()).getSupportActionBar() != null) {
            ((ToolbarActivity) getActivity()).getSupportActionBar().setTitle(R.string.SignIn);
            ((ToolbarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((ToolbarActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_arrow_back_inverted);
        }

        // Because registration lasts only from onResume to onPause, sign-in events posted while
        // the fragment is paused never reach it.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    /**
     * Does nothing when noSN is true, because the button fields are null then; otherwise it shows
     * each enabled button and hides each disabled one.
     */
    private void handleTypesOfSignIn(CompanyTool companyTool, boolean noSN) {
        if (!noSN) {

            if (companyTool.isFacebookLogin()) {
                loginFacebook.setVisibility(View.VISIBLE);
            } else {
                loginFacebook.setVisibility(View.GONE);
            }

            if (companyTool.isLinkedInLogin()) {
                loginLinkedIn.setVisibility(View.VISIBLE);
            } else {
                loginLinkedIn.setVisibility(View.GONE);
            }

            if (companyTool.isQrCodeLogin()) {
                loginQrCode.setVisibility(View.VISIBLE);
            } else {
                loginQrCode.setVisibility(View.GONE);
            }
        }
    }

}
