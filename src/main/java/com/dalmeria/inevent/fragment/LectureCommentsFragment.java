/*
 * Lists, adds and deletes comments for the current lecture, with pull-to-refresh and endless
 * scrolling. The lecture comes from GlobalContents or, after recreation, is reloaded by id from
 * the database. Pages are requested by posting CommentService.GetComments on the default EventBus
 * with the shared limit and offset. onGotComments appends each page to the adapter and advances
 * the paging state, and flush resets that state before every full reload. Sending and deleting go
 * through the Delegate subclasses, whose requestResults callbacks call onRefresh on success.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.CommentAdapter;
import com.dalmeria.inevent.content.Comment;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.helper.EndlessScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.CommentService;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Response;

@SuppressLint({"SimpleDateFormat", "NewApi"})
public class LectureCommentsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, CommentAdapter.CommentActionListener {

    private DatabaseHelper dh = null;
    private Dao<Lecture, Integer> lectureDao = null;

    // The app's own SwipeRefreshLayout subclass, which is also handed the list through
    // setScrollView.
    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout = null;

    private Activity mainActivity = null;

    private Lecture lecture = null;

    // inflater and container are kept from onCreateView so elaborateView can inflate without
    // parameters.
    private View rootView = null;
    private LayoutInflater inflater = null;
    private ViewGroup container = null;

    private CommentAdapter commentAdapter = null;
    private ListView commentList = null;

    private EditText toComment = null;

    // Paging state: limit is the page size, offset goes with each request, counter counts pages
    // received, and reachedEnd stops the scroll listener after a failed or bodiless reply. flush
    // resets all four.
    private int limit = 20;
    private int offset = 0;
    private int counter = 0;

    private boolean reachedEnd = false;

    private EditText messageText;
    private View sendMessage;
    private GlobalContents globalContents;

    private View layoutNoComments;

    // Set when elaborateView schedules the first load, so the following onResume does not request
    // the first page as well.
    private boolean viewJustCreated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Bind to activity
        mainActivity = getActivity();

        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

        // Uses the activity bound above; onCreateView fetches the helper again when restoring.
        dh = ContentHelper.getDbHelper(mainActivity);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the lecture id is saved, and onCreateView reloads the full Lecture from the
        // database.
        outState.putInt("lectureID",lecture.getActivityID());

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        globalContents = GlobalContents.getGlobalContents(mainActivity);

        // A restored instance reads the lecture by its saved id and puts it back into
        // GlobalContents; a fresh instance takes the lecture GlobalContents already holds.
        if(savedInstanceState != null) {
            int id = savedInstanceState.getInt("lectureID");
            dh = ContentHelper.getDbHelper(mainActivity);
            try {
                lectureDao = dh.getLectureDao();
                lecture = lectureDao.queryForId(id);
                globalContents.setCurrentLecture(lecture);
            } catch (SQLException e) {
                e.printStackTrace();
                // A database failure closes the host activity.
                mainActivity.finish(); // Finalize activity
            }
        }else {
            lecture = globalContents.getCurrentLecture();
        }

        if (lecture != null) {
            this.inflater = inflater;
            this.container = container;
        } else {
            // Without a lecture, a toast is shown and the host activity is closed.
            ToastHelper.make(R.string.toastActivityInexistent, mainActivity);
            mainActivity.finish(); // Finalize activity
            return null;
        }

        return elaborateView();

    }

    private View elaborateView() {

        // Relies on the inflater and container stored by onCreateView.
        rootView = inflater.inflate(R.layout.fragment_lecture_comments, container, false);

        messageText = (EditText) rootView.findViewById(R.id.messageText);
        sendMessage = rootView.findViewById(R.id.sendMessage);

        layoutNoComments = rootView.findViewById(R.id.layoutNoComments);

        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);

        /**
         *
         * Adding refresh action on pull down
         */

        mPullToRefreshLayout.setOnRefreshListener(this);
        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);


        commentList = (ListView) rootView.findViewById(R.id.listView);

        // The adapter starts with null data; flush installs an empty list before the first page
        // arrives.
        commentAdapter = new CommentAdapter(mainActivity,null, this);

        commentList.setAdapter(commentAdapter);

        // Gives the refresh layout the list whose scroll position it should follow.
        mPullToRefreshLayout.setScrollView(commentList);

        /**
         *
         * Runs the refresh and fill action
         */
        viewJustCreated = true;
        Handler handler = new Handler();
        // The first load is posted 250 ms later on the current thread's looper, after the view has
        // been returned.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onRefresh();
            }
        },250);

        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The constructor validates and sends on its own; the object is not kept.
                new SendComment(messageText.getText().toString());
            }
        });

        return rootView;

    }

    // Called from flush, so every reload installs a new EndlessScrollListener with fresh internal
    // state.
    public void configureScrollListener() {
        commentList.setOnScrollListener(new EndlessScrollListener()  {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // More pages are requested only once the list holds at least one full page and
                // reachedEnd is false; the current limit and offset are sent.
                if (totalItemsCount >= limit && !reachedEnd) {
                    mPullToRefreshLayout.setRefreshing(true);
                    EventBus.getDefault().post(new CommentService.GetComments(globalContents.getAuthenticatedUser(),lecture,limit,offset));
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first replaces any items already present with this fragment's menu.
        menu.clear();;
        inflater.inflate(R.menu.lecture_comment, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Up navigation closes the host activity and refresh reloads from the first page; both
            // then return the superclass result.
            case android.R.id.home:

                mainActivity.finish();

                break;

            case R.id.action_refresh:

                onRefresh();

                break;

            default:
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);

        // Every later resume discards the loaded comments and requests the first page again; the
        // first one leaves that to the delayed refresh scheduled by elaborateView, and nothing is
        // requested when onCreateView returned early without a lecture.
        if (viewJustCreated) {
            viewJustCreated = false;
        } else if (commentAdapter != null) {
            flush();
            EventBus.getDefault().post(new CommentService.GetComments(globalContents.getAuthenticatedUser(),lecture,limit,offset));
        }
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause stops comment results from reaching this fragment
        // while it is paused.
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    // GET comments
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotComments(CommentService.GotComments e) {
        if(e.response!=null && e.response.code() == 200 && e.response.body()!=null) {
            List<Comment> comments = e.response.body();

            // Iterating from the last index appends the page in reverse order; a body of A, B, C
            // is added as C, B, A.
            for(int i = comments.size() - 1; i >= 0; i--) {
                Comment toAdd = comments.get(i);
                commentAdapter.data.add(toAdd);
            }
            commentAdapter.notifyDataSetChanged();

            // counter advances, and then offset becomes limit times the pages counted so far; the
            // next GetComments sends this offset.
            counter++;
            offset = limit * counter;
        } else {
            // A null reply, a non-200 code or an empty body sets reachedEnd, so scrolling stops
            // requesting pages.
            reachedEnd = true;
        }

        mPullToRefreshLayout.setRefreshing(false);

        // The empty-state layout is shown only when the adapter list exists and holds nothing.
        if(commentAdapter.data != null && commentAdapter.data.isEmpty()) {
            layoutNoComments.setVisibility(View.VISIBLE);
        }else {
            layoutNoComments.setVisibility(View.GONE);
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotCommentsError(CommentService.GotCommentsError e) {
        // An error only stops the spinner and shows a toast; the paging state is left unchanged.
        ToastHelper.make(R.string.toastCantSynchronize,mainActivity);
        mPullToRefreshLayout.setRefreshing(false);
    }


    @Override
    public void deleteComment(Comment comment) {
        new DeleteComment(comment);
    }

    // The constructor starts the removal with the user's token, and DefAPI delivers the outcome to
    // requestResults.
    class DeleteComment extends Delegate {

        public DeleteComment(Comment comment) {
            mPullToRefreshLayout.setRefreshing(true);
            comment.remove(globalContents.getAuthenticatedUser().getTokenID(), new DefAPI(this));
        }

        @Override
        public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String value) {
            mPullToRefreshLayout.setRefreshing(false);
            if (hasInternet) {
                // A 200 reloads the list from scratch, a 406 is ignored silently, and other codes
                // or no connection show a toast.
                switch (response.code()) {
                    case 200:
                        onRefresh();
                        ToastHelper.make(R.string.toastCommentDeleted,mainActivity);
                        break;
                    case 401:
                        ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
                        break;
                    case 406:
                        break;
                    default:
                        ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
                        break;
                }
            } else ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
        }

        /**
         * Both delegates report the host activity as their context.
         */
        @Override
        public Context getContext() {
            return mainActivity;
        }
    }

    // Resets limit, offset, counter and reachedEnd, swaps in a new empty list and reattaches the
    // scroll listener; every caller posts GetComments right after.
    private void flush() {
        limit = 20;
        offset = 0;
        reachedEnd = false;
        counter = 0;
        commentAdapter.data = new ArrayList<>();
        commentAdapter.notifyDataSetChanged();
        configureScrollListener();
    }

    @Override
    public void onRefresh() {

        try {
            // Any exception thrown while showing the indicator is ignored, so the reload still
            // runs.
            mPullToRefreshLayout.setRefreshing(true);
        }catch(Exception e){}

        flush();
        EventBus.getDefault().post(new CommentService.GetComments(globalContents.getAuthenticatedUser(),lecture,limit,offset));

    }

    // Text shorter than three characters, such as "ok", only sets an error on the input and sends
    // nothing.
    class SendComment extends Delegate {
        public SendComment(String comment) {
            if(comment.length() < 3) {
                messageText.setError(getString(R.string.errTextTooShort));
            }else {
                // The input is cleared before the reply arrives, so failed text is not restored.
                messageText.setText("");
                mPullToRefreshLayout.setRefreshing(true);
                Comment.create(globalContents.getAuthenticatedUser().getTokenID(), String.valueOf(lecture.getActivityID()), comment, new DefAPI(this));
            }
        }

        @Override
        public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String value) {
            mPullToRefreshLayout.setRefreshing(false);
            if (hasInternet) {
                // A 200 reloads the list and confirms, a 401 asks the user to sign in again, and a
                // 406 shows the cannot-be-staff message.
                switch (response.code()) {
                    case 200:
                        onRefresh();
                        ToastHelper.make(R.string.toastCommentSent, mainActivity);
                        break;
                    case 401:
                        ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
                        break;
                    case 406:
                        ToastHelper.make(R.string.toastCannotBeStaff, mainActivity);
                        break;
                    default:
                        ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
                        break;
                }
            } else ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
        }

        @Override
        public Context getContext() {
            return mainActivity;
        }
    }


}
