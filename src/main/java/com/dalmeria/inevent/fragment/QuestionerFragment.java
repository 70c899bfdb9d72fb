/*
 * Shows the current lecture's questions in a pull-to-refresh list and lets the user vote on them
 * or post a new one. Loading is paged. flush resets the paging fields and empties the adapter, and
 * load posts a GetQuestions request on the event bus with the current limit and offset.
 * onGotQuestions runs on the main thread, appends the returned page and advances the offset. Votes
 * and question lists go out as bus events and come back as result or error events, which reach
 * this fragment only between onResume and onPause, while it is registered. Staff users get the
 * staff adapter and see every question, while others see approved questions plus their own.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.inevent.QuestionerActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.QuestionerAdapter;
import com.dalmeria.inevent.adapter.QuestionerBaseAdapter;
import com.dalmeria.inevent.adapter.QuestionerStaffAdapter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.helper.EndlessScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.SoftKeyboardHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.QuestionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Response;

public class  QuestionerFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private View rootView = null;
    private QuestionerActivity mainActivity = null;
    private Lecture lecture = null;
    private GlobalContents globalContents = null;
    private LayoutInflater inflater = null;
    private ViewGroup container = null;
    private AlertDialog dialog = null;

    private List<Question> questions = null;

    private ArrayList<HashMap<String, String>> questionsArray;
    private ListView questionList;
    private Person user;
    private EditText toAsk;

    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;

    private QuestionerBaseAdapter adapter;

    /**
     * Page size sent with every request; flush sets it back to 20.
     */
    private int limit = 20;
    /**
     * Start index of the next page to request; while it is 0 the next non-empty response replaces
     * the list instead of being appended to it.
     */
    private int offset = 0;
    /**
     * Counts received pages so the next offset can be computed as limit times counter;
     * onGotQuestions traces the values.
     */
    private int counter = 0;
    /**
     * Set when a request returns an empty page, which stops the scroll listener from asking for
     * more until the next flush.
     */
    private boolean reachedEnd = false;
    /**
     * Set while a GetQuestions request has been posted and its result or error has not arrived.
     */
    private boolean loading = false;
    private View noQuestions;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the refresh and add actions appear.
        setHasOptionsMenu(true);
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.globalContents = GlobalContents.getGlobalContents(getActivity());
        this.lecture = globalContents.getCurrentLecture();
        // Without a current lecture the view is not built and null is returned, so none of the
        // list fields are initialised.
        if (this.lecture == null) {
            if (getActivity() != null)
                getActivity().finish();
        } else {
            this.mainActivity = (QuestionerActivity) getActivity();
            this.inflater = inflater;
            this.container = container;
            this.user = this.globalContents.getAuthenticatedUser();
            // The action bar is reached through the cast activity, so the host must be a
            // QuestionerActivity.
            mainActivity.getSupportActionBar().setTitle(R.string.Questions);

            return elaborateView();
        }
        return null;
    }

    private View elaborateView() {
        rootView = inflater.inflate(R.layout.fragment_questionarie, container, false);

        noQuestions = rootView.findViewById(R.id.noQuestions);

        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);

        mPullToRefreshLayout.setOnRefreshListener(this);
        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

        questionList = (ListView) rootView.findViewById(R.id.listView);
        mPullToRefreshLayout.setScrollView(questionList);

        questionsArray = new ArrayList<>();
        // Questions already attached to the lecture are shown straight away, and a network refresh
        // is scheduled only when there are none.
        questions = this.lecture.getQuestions();

        int len = 0;
        if (questions != null) {
            len = questions.size();
        }
        // The adapter type follows the user's staff status, the same check load uses to choose the
        // "all" selection.
        if (user.isStaff(getActivity())) {
            adapter = new QuestionerStaffAdapter(mainActivity, mPullToRefreshLayout, getUpDownVoteClick());
        } else {
            adapter = new QuestionerAdapter(mainActivity, mPullToRefreshLayout, getUpDownVoteClick());
        }
        questionList.setAdapter(adapter);

        if (len == 0) {
            // Unless a request is still pending, a fetch runs 250 ms later on the main thread
            // through onRefresh, which also shows the spinner and resets paging.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loading)
                        mPullToRefreshLayout.setRefreshing(true);
                    else
                        onRefresh();
                }
            }, 250);

        } else {
            adapter.setDataSet(questions);
        }

        return rootView;
    }

    @NonNull
    private QuestionerAdapter.UpDownVoteClick getUpDownVoteClick() {
        // Each vote click shows the spinner and posts one event; the matching result or error
        // handler below clears the spinner.
        return new QuestionerAdapter.UpDownVoteClick() {
            @Override
            public void onClick(Question question) {
                mPullToRefreshLayout.setRefreshing(true);
                // An upvoted value of "0" means the user has not voted, so the click upvotes; any
                // other value, such as "1", counts as voted, and the click removes the vote.
                if (question.getUpvoted().equals("0")) {
                    EventBus.getDefault().post(new QuestionService.UpvoteEvent(globalContents.getAuthenticatedUser(), question));
                } else {
                    EventBus.getDefault().post(new QuestionService.DownvoteEvent(globalContents.getAuthenticatedUser(), question));
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means bus results that arrive while paused
        // are not delivered to this fragment.
        EventBusHelper.register(EventBus.getDefault(), this);

        // Every resume starts over from the first page and replaces whatever the list held.
        if (adapter == null)
            return;
        flush();
        load();
    }

    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    /**
     * Public entry point for the host activity; it behaves exactly like a pull to refresh.
     */
    public void reloadQuestions() {
        onRefresh();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps previously added items from showing next to this fragment's menu.
        menu.clear();
        inflater.inflate(R.menu.questionarie_old, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                mainActivity.finish();
                break;
            case R.id.action_refresh:
                onRefresh();
                break;
            case R.id.action_add:
                askQuestion();
                break;
        }
        // Handled items still fall through to the superclass, so the method returns the superclass
        // result rather than true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        mPullToRefreshLayout.setRefreshing(true);

        // Order matters: flush must reset offset to 0 before load runs, or the request would ask
        // for the page after the last one shown.
        flush();
        load();
    }

    public void configureScrollListener() {
        // A fresh listener is installed on every flush and replaces the previous one.
        questionList.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // More pages are requested only when the list holds at least a full page and the
                // last request did not come back empty.
                if (totalItemsCount >= limit && !reachedEnd) {
                    mPullToRefreshLayout.setRefreshing(true);
                    load();
                }
            }
        });
    }

    private void flush() {
        limit = 20;
        offset = 0;
        reachedEnd = false;
        counter = 0;
        // The list stays empty from here until the first page arrives.
        adapter.setDataSet(new ArrayList<>());
        configureScrollListener();
    }

    private void load() {
        String selection;
        // Staff fetch "all" questions and others fetch "approved+me"; the same staff check picks
        // the adapter in elaborateView.
        if (user.isStaff(mainActivity))
            selection = "all";
        else
            selection = "approved+me";
        // No result is returned here; the answer comes back as a GotQuestions or GetQuestionsError
        // event, handled below on the main thread.
        loading = true;
        EventBus.getDefault().post(new QuestionService.GetQuestions(user, lecture, selection, limit, offset));
    }

    private void askQuestion() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
        dialogBuilder.setTitle(R.string.askQuestion);

        LayoutInflater askInflater = mainActivity.getLayoutInflater();

        View askView = askInflater.inflate(R.layout.dialog_ask_new, null);
        // Kept in a field because the OK listener reads it after the dialog closes.
        toAsk = (EditText) askView.findViewById(R.id.editQuestion);

        SoftKeyboardHelper.showKeyboardEditText(toAsk, getActivity());

        dialogBuilder.setView(askView);

        dialogBuilder.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Constructing AskQuestion sends the request immediately, and its outcome arrives
                // in AskQuestion.requestResults.
                new AskQuestion(toAsk.getText().toString());
            }
        });
        dialogBuilder.setNegativeButton(R.string.buttonCancel, null);
        dialogBuilder.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotQuestions(QuestionService.GotQuestions e) {
        loading = false;

        // A missing response, a status other than 200 or a null body all go to the error branch.
        if (e.response != null && e.response.code() == 200 && e.response.body() != null) {
            List<Question> questions = e.response.body();
            if (!questions.isEmpty()) {
                // With limit 20 after a flush, the first page arrives with offset 0: counter goes
                // from 0 to 1, the list is cleared, offset becomes 20 and counter becomes 2. The
                // second page sets offset to 40 and counter to 3, so requests go out at offsets 0,
                // 20 and 40.
                if (offset == 0) {
                    counter++;
                    adapter.setDataSet(new ArrayList<>());
                }
                adapter.addToDataSet(questions);
                noQuestions.setVisibility(View.GONE);
                offset = limit * counter;
                counter++;
            } else {
                // An empty page ends paging and leaves the list as it was.
                reachedEnd = true;
            }
        } else {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
            noQuestions.setVisibility(View.VISIBLE);
        }
        mPullToRefreshLayout.setRefreshing(false);

        // This final check sets the empty-state view's visibility from the adapter count and
        // overrides whatever the branches above set.
        if (adapter != null && adapter.getCount() <= 0) {
            noQuestions.setVisibility(View.VISIBLE);
        } else {
            noQuestions.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetQuestionsError(QuestionService.GetQuestionsError e) {
        loading = false;
        mPullToRefreshLayout.setRefreshing(false);

        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        noQuestions.setVisibility(View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownvotedEvent(QuestionService.DownvotedEvent e) {
        mPullToRefreshLayout.setRefreshing(false);

        // On 200 the change is applied locally instead of refetched: the question carried by the
        // event goes back to "0", a vote count of "5" becomes "4", and the adapter redraws.
        if (e.response.code() == 200) {
            e.question.setUpvoted("0");
            int votes = Integer.parseInt(e.question.getVotes()) - 1;
            e.question.setVotes(String.valueOf(votes));
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownvoteEventError(QuestionService.DownvoteEventError e) {
        mPullToRefreshLayout.setRefreshing(false);

        ToastHelper.make(R.string.toastCantSynchronize, getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpvotedEvent(QuestionService.UpvotedEvent e) {
        mPullToRefreshLayout.setRefreshing(false);

        // Mirror of onDownvotedEvent: the flag becomes "1" and "4" becomes "5". Any other status
        // only stops the spinner.
        if (e.response.code() == 200) {
            e.question.setUpvoted("1");
            int votes = Integer.parseInt(e.question.getVotes()) + 1;
            e.question.setVotes(String.valueOf(votes));
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpvoteEventError(QuestionService.UpvoteEventError e) {
        mPullToRefreshLayout.setRefreshing(false);

        ToastHelper.make(R.string.toastCantSynchronize, getActivity());
    }

    /**
     * Sends a new question for the current lecture, using the authenticated user's token, as soon
     * as it is constructed; the API reports back through requestResults.
     */
    class AskQuestion extends Delegate {

        public AskQuestion(String message) {
            DefAPI api = new DefAPI(this);
            Question.create(
                    GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser().getTokenID(),
                    String.valueOf(lecture.getActivityID()),
                    message,
                    api);
        }

        @Override
        public void requestResults(boolean connected, Response<String> response, JSONObject json, String ID) {
            if (connected) {
                switch (response.code()) {
                    case 200:
                        // On success the list reloads from the first page, as a refresh does.
                        onRefresh();
                        ToastHelper.make(R.string.toastYourQuestionWasSent, mainActivity);
                        break;
                    default:
                        ToastHelper.make(R.string.toastNetworkError, mainActivity);
                        break;
                }
            } else {
                ToastHelper.make(R.string.toastNetworkError, mainActivity);
            }
        }

        @Override
        public DefAPI getAPI() {
            return null;
        }

        @Override
        public void bitmapDelegate(Bitmap bm, int status, int position) {
        }

        @Override
        public Context getContext() {
            return mainActivity;
        }
    }

}
