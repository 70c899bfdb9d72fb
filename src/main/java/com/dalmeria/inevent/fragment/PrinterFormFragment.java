/*
 * Shows an event's feedback form inside the printer flow. On the first view it shows a progress
 * dialog and asks FeedbackHelper to load the form for the authenticated user and current event,
 * and the helper reports back through a listener that builds the question views into the content
 * layout. Loaded data stays in dataList, so a recreated view is rebuilt without loading again. The
 * Done button hands dataList and the views to the helper for sending, and the view-ready,
 * empty-form and submit outcomes go to the host's OnFeedbackStatusChangedListener. A failed load,
 * cancelling the dialog, and back or Up all send the host PrinterActivity to the Registration
 * screen.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dalmeria.inevent.PrinterActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.FeedbackHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.listener.BackPressedListener;
import com.google.gson.JsonArray;

import java.io.Serializable;
import java.util.List;

public class PrinterFormFragment extends Fragment implements BackPressedListener {

    private FeedbackHelper feedbackHelper;

    private Person user;
    private Event event;

    private ScrollView scrollView;
    private LinearLayout layoutContent;

    /**
     * Null until the first load succeeds; once set, onViewCreated rebuilds the views from it
     * instead of loading again.
     */
    private List<FeedbackHelper.Data> dataList = null;

    private ProgressDialog feedbackProgressDialog;

    /**
     * The view-ready, no-feedback and submit callbacks call this without a null check, so the host
     * must set it before loading finishes.
     */
    private OnFeedbackStatusChangedListener onFeedbackStatusChangedListener = null;

    public PrinterFormFragment() { }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        GlobalContents contents = GlobalContents.getGlobalContents(getActivity());
        user = contents.getAuthenticatedUser();
        event = contents.getCurrentEvent();

        configureFeedbackHelper();
    }

    /**
     * Every call builds a new listener, but only the first call, from onCreate, creates the
     * helper; the call from onResume keeps the existing helper and its listener.
     */
    private void configureFeedbackHelper() {
        FeedbackHelper.FeedbackListener feedbackListener = new FeedbackHelper.FeedbackListener() {
            @Override
            public void feedbackLoadSuccess(List<FeedbackHelper.Data> data) {
                dataList = data;
                feedbackHelper.buildFeedbackViews(data, R.layout.adapter_feedback_form, false, true, layoutContent);
            }

            @Override
            public void feedbackLoadError() {
                ToastHelper.make(R.string.toastNetworkError, getActivity());
                setProgress(false);
                // After a failed load the form is closed by sending the host back to Registration.
                onBackPressed();
            }

            @Override
            public void feedbackViewsSuccess() {
                setProgress(false);
                onFeedbackStatusChangedListener.onFeedbackLoad();
            }

            @Override
            public void feedbackViewsNoFeedback() {
                setProgress(false);
                // An event with no feedback questions is reported as a submit with an empty
                // JsonArray rather than as a load.
                onFeedbackStatusChangedListener.onFeedbackSubmit(new JsonArray());
            }

            @Override
            public void onFeedbackSubmit(JsonArray response) {
                onFeedbackStatusChangedListener.onFeedbackSubmit(response);
            }
        };

        if (feedbackHelper == null)
            feedbackHelper = new FeedbackHelper(feedbackListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feedback_form, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The inflated root must be the ScrollView itself; sending passes it to the helper
        // together with the content layout.
        scrollView = (ScrollView) view;
        layoutContent = (LinearLayout) view.findViewById(R.id.layoutContent);
        Button btnDone = (Button) view.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedbackHelper.actionSendFeedback(dataList, scrollView, layoutContent);
            }
        });

        // A view recreated after a successful load reuses dataList, so only a view with no data
        // yet shows the dialog and fetches the form for the current event.
        if (dataList != null)
            feedbackHelper.buildFeedbackViews(dataList, R.layout.adapter_feedback_form, false, true, layoutContent);
        else {
            setProgress(true);
            feedbackHelper.loadFeedback(FeedbackHelper.SELECTION.form, user, event.getEventID());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        configureFeedbackHelper();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The cast throws when the list is not Serializable; that exception is ignored, and the
        // state is saved without dataList.
        try {
            if (dataList != null)
                outState.putSerializable("dataList", (Serializable) dataList);
        } catch (Exception ignored) { }
    }

    private void setProgress(boolean progress) {
        // The dialog is created on first use and reused after that; cancelling it leaves the form
        // the same way the back button does.
        if (feedbackProgressDialog == null) {
            feedbackProgressDialog = new ProgressDialog(getActivity());
            feedbackProgressDialog.setMessage(getString(R.string.progress_please_wait));
            feedbackProgressDialog.setIndeterminate(true);
            feedbackProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onBackPressed();
                }
            });
        }

        if (progress) feedbackProgressDialog.show();
        else feedbackProgressDialog.dismiss();
    }

    @Override
    public boolean onBackPressed() {
        // Requires the host to be a PrinterActivity; returning true marks the back press as
        // handled.
        PrinterActivity activity = (PrinterActivity) getActivity();
        activity.loadFragment(PrinterActivity.Screen.Registration, PrinterActivity.Screen.Form);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public OnFeedbackStatusChangedListener getOnFeedbackStatusChangedListener() {
        return onFeedbackStatusChangedListener;
    }

    public void setOnFeedbackStatusChangedListener(OnFeedbackStatusChangedListener onFeedbackStatusChangedListener) {
        this.onFeedbackStatusChangedListener = onFeedbackStatusChangedListener;
    }

    /**
     * Lets the host know that the form views are ready, or that the form finished along with its
     * submit response.
     */
    public interface OnFeedbackStatusChangedListener {
        void onFeedbackLoad();
        void onFeedbackSubmit(JsonArray response);
    }
}
