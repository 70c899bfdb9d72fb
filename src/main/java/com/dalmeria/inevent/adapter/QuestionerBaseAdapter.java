/*
 * Keeps the list of questions behind a question list view and two request delegates that remove or
 * approve one question on the server. A subclass must set activity, globalContents, user and
 * mSwipeRefreshLayout before Remove or ApproveQuestion is built, because both constructors read
 * them and send the request at once. Each delegate's result callback stops the refresh spinner,
 * updates dataSet or the question, and tells the view to redraw. isVoting lets only one removal
 * run at a time, while lockedQuestions blocks a second approval of the same question ID while the
 * first is still pending.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.BaseAdapter;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.helper.SwipeRefreshLayout;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Response;

public abstract class QuestionerBaseAdapter extends BaseAdapter {
    protected Activity activity;
    protected GlobalContents globalContents;
    protected Person user;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * While true, constructing a Remove sends nothing; Remove's constructor sets it and its result
     * callback clears it.
     */
    protected boolean isVoting = false;

    protected List<Question> dataSet = new ArrayList<>();
    /**
     * Question IDs whose approval request is still pending; only the key is checked, and the value
     * is always true.
     */
    protected Map<Integer, Boolean> lockedQuestions = new HashMap<>();
    /**
     * Not read or written in this class; QuestionerStaffAdapter records ignored IDs here and drops
     * them in its setDataSet.
     */
    protected Map<Integer, Boolean> ignoredQuestions = new HashMap<>();

    /**
     * Keeps the caller's list object itself, so the addToDataSet methods and Remove later change
     * that same list.
     */
    public void setDataSet(List<Question> dataSet) {
        this.dataSet = dataSet;
        notifyDataSetChanged();
    }

    public void addToDataSet(Question question) {
        // Needs a mutable list from setDataSet; a fixed-size or read-only list makes add throw
        // UnsupportedOperationException.
        dataSet.add(question);
        notifyDataSetChanged();
    }

    public void addToDataSet(List<Question> questions) {
        dataSet.addAll(questions);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataSet.size();
    }

    @Override
    public Object getItem(int position) {
        return dataSet.get(position);
    }

    /**
     * Builds and sends a remove request in its constructor; the object is then only used as the
     * callback for that request.
     */
    class Remove extends Delegate {

        private Question question;

        public Remove(Question question) {
            this.question = question;

            // A removal started while another is pending is dropped silently, with no request and
            // no spinner change.
            if (!isVoting) {
                mSwipeRefreshLayout.setRefreshing(true);
                isVoting = true;
                question.remove(user.getTokenID(), new DefAPI(this));
            }
        }

        @Override
        public void requestResults(boolean hasInternet, Response<String> response, JSONObject json,
                                   String error) {
            // Cleared before the result is checked, so a failed or offline request still allows
            // the next removal.
            isVoting = false;
            mSwipeRefreshLayout.setRefreshing(false);

            if (hasInternet) {
                switch (response.code()) {
                    case HttpURLConnection.HTTP_OK:
                        // Removes the first element equal to this question; if it is no longer in
                        // the list, nothing changes.
                        dataSet.remove(question);
                        break;
                    // A 401 response leaves the list as it is and shows no toast, unlike other
                    // non-OK codes.
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        break;
                    default:
                        ToastHelper.make(R.string.toastCantSynchronize, activity);
                }
            } else {
                ToastHelper.make(R.string.toastCantSynchronize, activity);
            }

            // Runs for every outcome, so the view redraws even when nothing was removed.
            notifyDataSetChanged();
        }

        @Override
        public void bitmapDelegate(Bitmap bitmap, int i, int code) {}

        @Override
        public DefAPI getAPI() {
            return null;
        }

        @Override
        public Context getContext() {
            return activity;
        }
    }

    /**
     * Sends an approve request in its constructor; the result callback marks the question approved
     * on success.
     */
    class ApproveQuestion extends Delegate {

        private Question question;

        public ApproveQuestion(Question question) {
            this.question = question;

            // Locks per question ID, so a second tap on the same question while its request is
            // pending sends nothing, but other questions can still be approved.
            if (!lockedQuestions.containsKey(question.getQuestionID())) {
                lockedQuestions.put(question.getQuestionID(), true);
                mSwipeRefreshLayout.setRefreshing(true);
                question.approve(user.getTokenID(), new DefAPI(this));
            }
        }

        @Override
        public void requestResults(boolean hasInternet, Response<String> response, JSONObject json,
                                   String error) {
            mSwipeRefreshLayout.setRefreshing(false);
            // Unlocked before the result is handled, so the same question can be approved again
            // after a failure.
            lockedQuestions.remove(question.getQuestionID());

            if (hasInternet) {
                switch (response.code()) {
                    case HttpURLConnection.HTTP_OK:
                        // Marks the question locally, so the staff row switches to its approved
                        // layout without reloading the list; only this case calls
                        // notifyDataSetChanged.
                        question.setApproved("1");
                        notifyDataSetChanged();
                        break;
                    default:
                        ToastHelper.make(R.string.toastNetworkError, activity);
                }
            } else {
                ToastHelper.make(R.string.toastNetworkError, activity);
            }
        }

        @Override
        public void bitmapDelegate(Bitmap bitmap, int i, int code) {}

        @Override
        public DefAPI getAPI() {
            return null;
        }

        @Override
        public Context getContext() {
            return activity;
        }
    }

}
