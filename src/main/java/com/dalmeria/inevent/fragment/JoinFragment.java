/*
 * Lets a user join by entering only an email address or a username, depending on the company
 * tool's setting. Joining generates a username and a random password, posts a PersonCreateEvent on
 * the default EventBus and shows a blocking progress dialog. The reply arrives in onPersonCreated
 * or onPersonError, which are subscribed while the view exists, so a reply that arrives while
 * paused is still handled. On success the device
 * is bound, the person is stored as the authenticated user, and MainActivity opens with the
 * eventID carried over from arguments or saved state.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SignInActivity;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ConfigureGcm;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.service.PersonService;

import java.security.SecureRandom;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class JoinFragment extends Fragment {

    public final static String TAG = JoinFragment.class.getName();

    private SignInActivity mainActivity = null;
    private ProgressDialog dialog = null;
    private CompanyTool companyTool = null;

    /**
     * Stays 0 when neither saved state nor arguments provide a value; it is forwarded to
     * MainActivity after a successful join.
     */
    private int eventID = 0;

    private EditText editName;

    private static final String EMAIL_REGEX = ".*@.*\\..*";
    private static final Pattern PATTERN = Pattern.compile(EMAIL_REGEX);
    /**
     * Shared by all instances and used to generate passwords.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence, so the value survives recreation; arguments are read only
        // on first creation.
        if(savedInstanceState != null) {
            eventID = savedInstanceState.getInt("eventID",0);
        }else if(getArguments() != null) {
            eventID = getArguments().getInt("eventID",0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("eventID",eventID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (SignInActivity) getActivity();
        companyTool = GlobalContents.getCompanyTool(getActivity());
        View rootView = inflater.inflate(R.layout.fragment_join, container, false);

        TextView textTerms = (TextView) rootView.findViewById(R.id.textTerms);
        textTerms.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger-up event opens the agreement link and consumes the touch; down
                // and move events return false and pass through.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(companyTool.getAgreement(mainActivity)));
                    mainActivity.startActivity(i);
                    return true;
                }
                return false;
            }
        });


        Button buttonJoin = (Button) rootView.findViewById(R.id.buttonJoin);

        editName = (EditText) rootView.findViewById(R.id.editName);
        // In email mode the keyboard switches to email input, and in username mode it uses plain
        // text. The same flag decides in handleJoinOperation whether the email pattern is checked.
        if(!companyTool.isUsername()) editName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        else editName.setInputType(InputType.TYPE_CLASS_TEXT);

        buttonJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleJoinOperation();
            }
        });

        EventBusHelper.register(EventBus.getDefault(),this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        EventBusHelper.unregister(EventBus.getDefault(),this);
        super.onDestroyView();
    }

    private void handleJoinOperation(){
        // The pattern check runs only in email mode; a mismatch shows a toast and returns before
        // the length check.
        if(!companyTool.isUsername()) {
            String userName = editName.getText().toString();
            Matcher matcher = PATTERN.matcher(userName);
            if (!matcher.matches()) {
                ToastHelper.make("Please, use a valid email address!", getActivity());
                return;
            }
        }

        if (editName.getText().toString().length() < 5)
            editName.setError(getString(R.string.errUsernameInvalid));
        else {

            Date now = new Date();
            // The username is "u_" followed by the current epoch time in milliseconds.
            String username = "u_" + now.getTime();
            // Masking with Long.MAX_VALUE clears the sign bit, so the number after "p_" is never
            // negative; a random value of -1 becomes 9223372036854775807.
            String password = "p_" + (RANDOM.nextLong() & Long.MAX_VALUE);

            // The entered text is the first argument, followed by the generated credentials; the
            // replies handled below are PersonCreatedEvent and PersonErrorEvent.
            EventBus.getDefault().post(new PersonService.PersonCreateEvent(editName.getText().toString(), username, password));

            // Tapping outside cannot dismiss the dialog; only the two subscriber methods close it.
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.progress_please_wait));
            dialog.setIndeterminate(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonCreated(PersonService.PersonCreatedEvent ev){
        // dialog is null when no join has been started.
        if (dialog != null) {
            dialog.dismiss();
        }
        // Success requires both a successful response and a parsed Person body.
        if (ev.response.isSuccessful() && ev.response.body() != null) {
            // Binds this device to the new person's token, using the registration id from
            // ConfigureGcm.
            EventBus.getDefault().post(new PersonService.BindDeviceEvent(ev.response.body().getTokenID(),"0", ConfigureGcm.getInstance().getRegistrationId(getActivity())));

            ContentHelper ch = ContentHelper.getContentHelper(mainActivity);
            Person authenticatedPerson = ev.response.body();

            GlobalContents globalContents = GlobalContents.getGlobalContents(mainActivity);
            Event event = globalContents.getCurrentEvent();
            // The person is refreshed against the current event only when one is set, and only
            // then stored as the authenticated user.
            if(event != null) authenticatedPerson.refresh(event,mainActivity);
            ch.insertAuthenticatedUser(authenticatedPerson, mainActivity);

            Intent openMain = new Intent(mainActivity, MainActivity.class);
            openMain.putExtra("eventID",eventID);
            // CLEAR_TOP together with NEW_TASK, plus finish() on the sign-in activity, means Back
            // does not return to the sign-in screen.
            openMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mainActivity.startActivity(openMain);
            mainActivity.finish();

        }else {
            // Only 406 and 409 show a message; for any other failing code the dialog just closes.
            switch (ev.response.code()) {
                case 406:
                    SnackbarHelper.make(getView(), R.string.toastUsernameAlreadyExists);
                    break;
                case 409:
                    SnackbarHelper.make(getView(), R.string.toastEmptyFields);
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonError(PersonService.PersonErrorEvent ev){
        if (dialog != null) {
            dialog.dismiss();
        }
        // Every error event is reported as a network error once the dialog is closed.
        SnackbarHelper.make(getView(),R.string.toastNetworkError);

    }

}
