/*
 * Shows a rating or enrollment form for one target chosen from the fragment arguments, and sends
 * the user's answers. FeedbackHelper loads the question list and builds its views into
 * layoutContent, then reports back through the FeedbackListener built in configureFeedbackHelper.
 * The progress dialog and finishing the activity are driven by those callbacks. Answers are posted
 * as an AnswerFeedbackEvent, and the reply arrives in onAnsweredFeedbackEvent or
 * onAnswerFeedbackErrorEvent. The fragment registers with EventBus in onResume and unregisters in
 * onStop. The question list is saved in onSaveInstanceState and restored in onCreate, so a
 * recreated fragment can rebuild its views without loading again.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.FeedbackActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.FeedbackHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.BackPressedListener;
import com.dalmeria.inevent.listener.InEventFragment;
import com.dalmeria.inevent.service.FeedbackService;
import com.google.gson.JsonArray;

import java.io.Serializable;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FeedbackFragment extends Fragment implements BackPressedListener, InEventFragment{

    /**
     * Created on the first setProgress call and reused by every later show or dismiss.
     */
    private ProgressDialog feedbackProgressDialog;
    private ScrollView scrollView;
    private LinearLayout layoutContent;
    private FeedbackHelper feedbackHelper;
    /**
     * Question list from the helper, or from saved state. It is passed to actionSendFeedback and
     * validateFeedback, and saved across recreation; it stays null until a load succeeds.
     */
    private List<FeedbackHelper.Data> dataList;
    private Person user;
    /**
     * Each ID defaults to -1 when the argument is missing. loadFeedback uses the first of
     * activityID, eventID, meetingID and feedbackID that is not -1.
     */
    private int eventID;
    private int activityID;
    private int feedbackID;
    private int meetingID;
    /**
     * When true, this changes the title, the home icon, the activity result and whether leaving is
     * allowed.
     */
    private boolean enrollment;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Arguments are required here, since calling getInt on a null Bundle throws.
        this.eventID = getArguments().getInt("eventID", -1);
        this.activityID = getArguments().getInt("activityID", -1);
        this.feedbackID = getArguments().getInt("feedbackID", -1);
        this.meetingID = getArguments().getInt("meetingID", -1);
        this.enrollment = getArguments().getBoolean("enrollment", false);

        final GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        this.user = globalContents.getAuthenticatedUser();

        if (savedInstanceState != null){
            // If the key is missing or the value is not a list, dataList stays null and
            // onViewCreated loads from the server instead.
            try {
                this.dataList = (List<FeedbackHelper.Data>) savedInstanceState.getSerializable("dataList");
            } catch (Exception e) {

            }
        }

        // This also runs from onResume, but the null check at the end keeps the first helper.
        configureFeedbackHelper();
    }

    private void configureFeedbackHelper(){
        final FeedbackHelper.FeedbackListener feedbackListener = new FeedbackHelper.FeedbackListener() {
            @Override
            public void feedbackLoadSuccess(List<FeedbackHelper.Data> dataList) {
                Log.d("FEEDABCK", "feedbackLoadSuccess");
                // Kept so the Done button, cancel and onSaveInstanceState see the loaded
                // questions. The progress dialog stays up until a view callback dismisses it.
                FeedbackFragment.this.dataList = dataList;
                feedbackHelper.buildFeedbackViews(
                        dataList,
                        R.layout.adapter_feedback,
                        true,
                        false,
                        layoutContent);
            }

            @Override
            public void feedbackLoadError() {
                Log.d("FEEDABCK", "feedbackLoadError");
                setProgress(false);
                ToastHelper.make(R.string.toastNoFeedbackAvailable, getActivity());
                // Nothing can be answered, so the screen closes rather than showing an empty form.
                getActivity().finish();
            }

            @Override
            public void feedbackViewsSuccess() {
                Log.d("FEEDABCK", "feedbackViewsSuccess");
                setProgress(false);
            }

            @Override
            public void feedbackViewsNoFeedback() {
                Log.d("FEEDABCK", "feedbackViewsNoFeedback");
                setProgress(false);
                ToastHelper.make(R.string.toastNoFeedbackAvailable, getActivity());
                getActivity().finish();
            }

            @Override
            public void onFeedbackSubmit(JsonArray answers) {
                Log.d("FEEDABCK", "onFeedbackSubmit");
                // The dialog stays up until one of the answer event handlers dismisses it.
                setProgress(true);
                // The answers array is sent as its JSON text.
                EventBus.getDefault().post(new FeedbackService.AnswerFeedbackEvent(user, answers.toString()));
            }
        };

        // Only the first call creates the helper, so the listener built on later calls is
        // discarded.
        if (feedbackHelper == null)
            feedbackHelper = new FeedbackHelper(feedbackListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feedback, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        this.layoutContent = (LinearLayout) view.findViewById(R.id.layoutContent);

        final Button btnDone = (Button) view.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dataList may still be null here if no load has finished yet.
                feedbackHelper.actionSendFeedback(dataList, scrollView, layoutContent);
            }
        });

        // In enrollment mode the title comes from the company tool's tab text for "form", with
        // R.string.prequalify passed as the second argument.
        if (enrollment)
            ((ToolbarActivity) getActivity()).getSupportActionBar().setTitle(GlobalContents.getCompanyTool(getActivity()).getTabText("form", this.getString(R.string.prequalify)));
        else
            ((ToolbarActivity) getActivity()).getSupportActionBar().setTitle(this.getString(R.string.rating));

        ((ToolbarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (enrollment) {
            // RESULT_OK is set up front. For an event form, loadFeedback runs after this and
            // replaces it with RES_REGISTRATION_FEEDBACK_OK, because the later setResult wins.
            getActivity().setResult(Activity.RESULT_OK);
            ((ToolbarActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.m_ic_action_cancel_light);
        }

        // A restored list rebuilds the views with no network call and no progress dialog.
        if (dataList != null)
            feedbackHelper.buildFeedbackViews(dataList, R.layout.adapter_feedback, true, false, layoutContent);
        else
            loadFeedback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onStop.
        EventBusHelper.register(EventBus.getDefault(), this);
        configureFeedbackHelper();

        final ToolbarActivity mainActivity = (ToolbarActivity) getActivity();
        if (mainActivity instanceof EventActivity){
            // After 200 ms, the host EventActivity's bottom bar selects the tab for FORM.
            // mainActivity is captured before posting, so the null check tests that captured
            // reference.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mainActivity != null) {
                        final EventActivity eventActivity = (EventActivity) mainActivity;
                        if (eventActivity.bottomBar != null)
                            eventActivity.bottomBar.selectTabWithId2(getType().getTabId());
                    }
                }
            }, 200);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Only a non-empty list is saved. A null or empty list means the form is loaded again
            // after recreation. If the list is not Serializable, the exception is swallowed and
            // nothing is saved.
            if(dataList != null && dataList.size() > 0)
                outState.putSerializable("dataList", (Serializable) dataList);
        } catch (Exception e) {

        }
    }

    /**
     * Passing true shows the shared dialog and false dismisses it; the dialog itself is always
     * indeterminate.
     */
    private void setProgress(boolean indeterminate) {
        if (feedbackProgressDialog == null) {
            feedbackProgressDialog = new ProgressDialog(getActivity());
            feedbackProgressDialog.setMessage(getString(R.string.progress_please_wait));
            feedbackProgressDialog.setIndeterminate(true);
            // Cancelling the dialog takes the same path as a back press, so in enrollment mode it
            // may leave the activity open.
            feedbackProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onBackPressed();
                }
            });
        }

        if (indeterminate) {
            feedbackProgressDialog.show();
        } else {
            feedbackProgressDialog.dismiss();
        }
    }

    /**
     * Example: with activityID 12 and eventID 5 both set, only the activity selection is
     * requested.
     */
    public void loadFeedback(){
        setProgress(true);

        if (activityID != -1) {
            feedbackHelper.loadFeedback(FeedbackHelper.SELECTION.activity, user, activityID);
        } else if (eventID != -1) {
            if (enrollment) {
                feedbackHelper.loadFeedback(FeedbackHelper.SELECTION.form, user, eventID);
                // This marks a loaded registration form, replacing the RESULT_OK set in
                // onViewCreated.
                getActivity().setResult(FeedbackActivity.RES_REGISTRATION_FEEDBACK_OK);
            } else
                feedbackHelper.loadFeedback(FeedbackHelper.SELECTION.event, user, eventID);
        } else if (meetingID != -1) {
            feedbackHelper.loadFeedback(FeedbackHelper.SELECTION.meeting, user, meetingID);
        } else if (feedbackID != -1) {
            feedbackHelper.loadFeedback(FeedbackHelper.SELECTION.single, user, feedbackID);
        } else {
            // No usable ID was given, so the dialog is cleared and the screen closes.
            setProgress(false);
            this.getActivity().finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAnsweredFeedbackEvent(FeedbackService.AnsweredFeedbackEvent event){
        // Only 200 goes through handleAnswerFeedbackReponse. On 403, 406 and other codes the user
        // sees a toast, and the progress dialog is dismissed so the user can try again.
        setProgress(false);
        switch (event.response.code()) {
            case 200:
                handleAnswerFeedbackReponse(R.string.snackbar_text_thank_you, true);
                return;
            case 403:
                ToastHelper.make(getString(R.string.not_enrolled_to_event), getActivity());
                break;
            case 406:
                ToastHelper.make(getString(R.string.cant_change_answers), getActivity());
                break;
            default: ToastHelper.make(R.string.toastSomethingWentWrong , getActivity());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAnswerFeedbackErrorEvent(FeedbackService.AnswerFeedbackErrorEvent event){
        // A network failure keeps the screen open only when the company tool is pre-qualify, so
        // the user can resend.
        handleAnswerFeedbackReponse(R.string.toastNetworkError, false);
    }

    /**
     * A success (true) always finishes. Otherwise the activity finishes unless the company tool
     * reports pre-qualify.
     */
    public void handleAnswerFeedbackReponse(int message, boolean shouldFinishActivity){
        setProgress(false);
        ToastHelper.make(message, getActivity());
        if (shouldFinishActivity)
            getActivity().finish();
        else if (!GlobalContents.getCompanyTool(getActivity()).isPreQualify())
            getActivity().finish();
    }

    public boolean cancel(){
        boolean handled = false;

        // In enrollment mode, when validateFeedback returns true the fragment stays put and
        // reports the back press as unhandled. Every other case finishes with the slide transition
        // and returns true.
        if (enrollment && feedbackHelper.validateFeedback(dataList, scrollView, layoutContent)) {
            handled = false;
        } else {
            getActivity().finish();
            GlobalContents.slideTransitionFinish(getActivity());
            handled = true;
        }

        return handled;
    }

    @Override
    public boolean onBackPressed() {
        return cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The home arrow acts like back, but it is reported as handled whatever cancel returns.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public Tab.Type getType() {
        // onResume uses this type's tab ID to select the bottom bar tab.
        return Tab.Type.FORM;
    }

    /**
     * Reselecting the tab does nothing.
     */
    @Override
    public void onTabReSelect() {

    }

}
