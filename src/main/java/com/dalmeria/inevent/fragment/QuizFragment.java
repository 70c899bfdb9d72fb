/*
 * Lists the quizzes of the current lecture and walks the user through each unanswered one in turn.
 * On resume it registers on the default EventBus and, after a short delay, posts a request through
 * QuizService; the replies arrive as events handled on the main thread. When a quiz ID is passed
 * as an argument and no lecture is known, it first fetches that quiz to learn its lecture, then
 * requests that lecture's full list. Unanswered quizzes are queued in the host QuizActivity's
 * quizFlow list and opened one by one in DialogQuizActivity; each finished dialog removes the head
 * of the queue and opens the next.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalmeria.inevent.DialogQuizActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.QuizActivity;
import com.dalmeria.inevent.QuizAddActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.QuizAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.QuizService;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This fragment is the base for quiz listing. It returns the listed quizzes and solving flow.
 */
@SuppressLint({"SimpleDateFormat", "NewApi"})
public class QuizFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener {

	// Sentinel for targetQuizID meaning no quiz was requested; it matches the default used when
	// reading the "quizID" argument.
	public final static int NO_TARGET = -1;

	public GlobalContents globalContents;
	private Lecture lecture = null;
	// ID of a quiz to fetch directly and to place first in both lists; it stays NO_TARGET when the
	// argument is absent.
	private int targetQuizID = -1;

	private LayoutInflater inflater = null;
	private ViewGroup container = null;
	private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout = null;
	private QuizAdapter quizAdapter = null;
	private View layoutNoQuizzes;

	// Used to reload a Lecture by its activity ID, both after a restore and when a fetched quiz
	// names its activity.
	private DatabaseHelper dh = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		dh = ContentHelper.getDbHelper(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the lecture ID is saved, and onCreateView reloads the full Lecture from the
		// database with it; with no lecture, nothing is stored.
		if (lecture != null) {
			outState.putInt("lectureID", lecture.getActivityID());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		globalContents = GlobalContents.getGlobalContents(getActivity());

		Bundle arguments = getArguments();
		if (arguments != null) {
			targetQuizID = arguments.getInt("quizID", -1);
		}

		if (savedInstanceState != null) {
			// getInt returns 0 when the key was never saved, so a restore without a lecture
			// queries ID 0.
			int activityID = savedInstanceState.getInt("lectureID");
			dh = ContentHelper.getDbHelper(getActivity());

			try {
				Dao<Lecture, Integer> lectureDao = dh.getLectureDao();
				lecture = lectureDao.queryForId(activityID);
				// Puts the reloaded lecture back into the shared GlobalContents, so other screens
				// see the same current lecture.
				globalContents.setCurrentLecture(lecture);
			} catch (SQLException e) {
				e.printStackTrace();
				// finish() only schedules the activity's end; execution continues below with
				// lecture still null.
				this.getActivity().finish();
			}
		} else {
			lecture = globalContents.getCurrentLecture();
		}

		// The screen needs either a lecture or a quiz ID to resolve one. With neither, it shows a
		// toast, finishes, and returns an empty placeholder View because onCreateView must still
		// return a view.
		if (lecture == null && targetQuizID == NO_TARGET) {
			ToastHelper.make(R.string.toastActivityInexistent, getActivity());
			getActivity().finish();
			return new View(getActivity());
		}
		else {
			// Kept so that elaborateView can inflate the layout into the same parent.
			this.inflater = inflater;
			this.container = container;

			if (getActivity() instanceof ToolbarActivity) {
				ToolbarActivity toolbarActivity = (ToolbarActivity)getActivity();
				if (toolbarActivity.getSupportActionBar() != null) {
					toolbarActivity.getSupportActionBar().setTitle(R.string.Quizzes);
				}
			}

			return elaborateView();
		}
	}

	private View elaborateView() {
		View rootView = inflater.inflate(R.layout.fragment_quiz, container,
				false);

		this.layoutNoQuizzes = rootView.findViewById(R.id.layoutNoQuiz);

		mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);

		mPullToRefreshLayout.setOnRefreshListener(this);
		GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

		ListView quizList = (ListView) rootView.findViewById(R.id.listView);
		// The cast requires the host to be a QuizActivity, or a ClassCastException is thrown here.
		// The adapter starts with no data, and onGotQuizzesEvent fills its data list.
		quizAdapter = new QuizAdapter((QuizActivity)getActivity(), null, QuizFragment.this);
		quizList.setAdapter(quizAdapter);

		mPullToRefreshLayout.setScrollView(quizList);

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes items already added by the host or other fragments, so only this fragment's menu
		// is shown.
		menu.clear();

		if (globalContents.getAuthenticatedUser().isStaff(getActivity())) {
			inflater.inflate(R.menu.quiz, menu);
		} else {
			inflater.inflate(R.menu.attendee_quiz, menu);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				getActivity().finish();
				break;
			}
			case R.id.action_refresh: {
				onRefresh();
				break;
			}
			case R.id.action_add: {
				Intent quiz = new Intent(getActivity(), QuizAddActivity.class);
				// Request code 1 is matched in onActivityResult, where result code 100 triggers a
				// refresh.
				startActivityForResult(quiz, Codes.FOR_REFRESH);
				GlobalContents.slideTransitionBegin(getActivity());
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRefresh() {

		// Replaces a missing or empty queue with a new list on the host activity, so the additions
		// in onGotQuizzesEvent land in a stored list. A queue that still holds quizzes is kept,
		// and new results are added to it.
		if (this.getQuizzes() == null || this.getQuizzes().isEmpty()) {
			this.setQuizzes(new ArrayList<Quiz>());
		}

		mPullToRefreshLayout.setRefreshing(true);
		// The single-quiz request is used only while a target ID is set and the queue is empty;
		// its handler then asks for the lecture's full list. The other branch reads lecture, so it
		// relies on a lecture being set.
		if (targetQuizID != NO_TARGET && this.getQuizzes().isEmpty()) {
			EventBus.getDefault().post(new QuizService.GetQuizEvent(globalContents.getAuthenticatedUser(), targetQuizID));
		} else {
			EventBus.getDefault().post(new QuizService.GetQuizzesEvent(globalContents.getAuthenticatedUser(), lecture.getActivityID()));
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGotQuizzesEvent(QuizService.GotQuizzesEvent gotQuizzesEvent) {
		// A 200 with a body rebuilds both lists. A 401 shows a toast and posts UnauthorizedEvent,
		// and any other code shows a sync-failure toast. A 200 with a null body only stops the
		// spinner.
		if (gotQuizzesEvent.response.code() == 200) {
			if (gotQuizzesEvent.response.body() != null) {
				List<Quiz> quizzes = gotQuizzesEvent.response.body();

				if (quizzes.size() == 0) {
					this.layoutNoQuizzes.setVisibility(View.VISIBLE);
				}
				else {
					this.layoutNoQuizzes.setVisibility(View.GONE);
				}

				// The adapter list is rebuilt from scratch on every reply and holds every quiz,
				// answered or not, while the shared queue receives only unanswered ones.
				quizAdapter.data = new ArrayList<>();
				boolean flowRunning = !getQuizzes().isEmpty();

				for (int i = 0; i < quizzes.size(); i++) {
					Quiz toAdd = quizzes.get(i);
					boolean queued = false;
					for (Quiz queuedQuiz : getQuizzes()) {
						if (queuedQuiz.getQuizID() == toAdd.getQuizID()) {
							queued = true;
						}
					}
					if (!toAdd.hasAnswered() && !queued) {
						// The target quiz goes to index 0 so it is listed and opened first; for
						// example, quizzes 3, 7, 9 with target 7 give the order 7, 3, 9.
						if (targetQuizID != NO_TARGET && toAdd.getQuizID() == targetQuizID) {
							getQuizzes().add(0, toAdd);
						}
						else {
							getQuizzes().add(toAdd);
						}
					}

					if (targetQuizID != NO_TARGET && toAdd.getQuizID() == targetQuizID) {
						quizAdapter.data.add(0, toAdd);
					}
					else {
						quizAdapter.data.add(toAdd);
					}

				}

				quizAdapter.notifyDataSetChanged();

				// The flow start is posted to the main looper, so it runs only after this handler,
				// including the spinner reset below, has finished.
				if (!flowRunning && getQuizzes().size() > 0) {
					Handler handler = new Handler(getActivity().getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							runQuizFlow();
						}
					});
				}
			}
		} else if (gotQuizzesEvent.response.code() == 401) {
			ToastHelper.make(R.string.toastPleaseSignInAgain, getActivity());
			EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
		} else {
			ToastHelper.make(R.string.toastCantSynchronize, getActivity());
		}
		// Reached on every status code, so the spinner always stops after a reply.
		mPullToRefreshLayout.setRefreshing(false);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGetQuizzesErrorEvent(QuizService.GetQuizzesErrorEvent getQuizzesErrorEvent) {
		// Shows a toast and stops the refreshing state.
		ToastHelper.make(R.string.toastCantSynchronize, getActivity());
		mPullToRefreshLayout.setRefreshing(false);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGotQuizEvent(QuizService.GotQuizEvent gotQuizEvent) {
		if (gotQuizEvent.response.code() == 200) {
			JsonResponse resp = gotQuizEvent.response.body();

			if (resp != null && resp.self != null) {
				// The quiz is built from the response's self object to learn which activity it
				// belongs to.
				Quiz quiz = new Quiz(resp.self);
				int activityID = quiz.getActivityID();
				dh = ContentHelper.getDbHelper(getActivity());

				try {
					// An existing lecture is kept; the quiz's activity ID is used only when none
					// is set.
					if (lecture == null) {
						Dao<Lecture, Integer> lectureDao = dh.getLectureDao();
						lecture = lectureDao.queryForId(activityID);
					}

					if (lecture == null) {
						ToastHelper.make(R.string.toastActivityInexistent, getActivity());
						getActivity().finish();
					} else {
						// Second step of the targeted load: the full list for the lecture, handled
						// by onGotQuizzesEvent, which moves the target quiz to the front.
						EventBus.getDefault().post(new QuizService.GetQuizzesEvent(globalContents.getAuthenticatedUser(), lecture.getActivityID()));
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			} else {
				ToastHelper.make(R.string.toastSomethingWentWrong, getActivity());
				getActivity().finish();
			}
		} else if (gotQuizEvent.response.code() == 404) {
			ToastHelper.make(R.string.toastQuizNotFound, getActivity());
			getActivity().finish();
		}
		else {
			// Other status codes are reposted as GetQuizErrorEvent, which this fragment also
			// receives in onQuizErrorEvent, so the screen shows a network-error toast and
			// finishes.
			EventBus.getDefault().post(new QuizService.GetQuizErrorEvent(new Exception()));
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onQuizErrorEvent(QuizService.GetQuizErrorEvent getQuizErrorEvent) {
		ToastHelper.make(R.string.toastNetworkError, getActivity());
		getActivity().finish();
	}

	// Opens the head of the shared queue in DialogQuizActivity with request code 6. The head is
	// removed only when that result returns, so the first element is always the quiz being shown;
	// callers check that the queue is not empty first.
	private void runQuizFlow() {
		Quiz quiz = this.getQuizzes().get(0);

		if (getActivity() != null) {
			Intent intent = new Intent(getActivity(), DialogQuizActivity.class);
			intent.putExtra("quizID", quiz.getQuizID());
			startActivityForResult(intent, 6);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registered only while resumed, so replies that arrive while the fragment is paused are
		// not delivered to it.
		EventBusHelper.register(EventBus.getDefault(), this);

		// A Handler created on the main thread, where onResume runs, defers the refresh by 250 ms
		// after each resume.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onRefresh();
			}
		}, 250);
	}

	@Override
	public void onPause() {
		EventBusHelper.unregister(EventBus.getDefault(), this);
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the add screen, where result 100 means a quiz was created; request
		// code 6 is a finished quiz dialog.
		if (requestCode == Codes.FOR_REFRESH) {
			if (resultCode == Codes.FOR_REFRESH_OK) {
				//Quiz creation
				onRefresh();
				return;
			}
		}
		else if (requestCode == 6) {
			// Drops the quiz just shown, whatever the resultCode, then opens the next one; for
			// example, a queue of 7, 3, 9 becomes 3, 9 and quiz 3 opens.
			if (getQuizzes() != null && getQuizzes().size() > 0) {
				this.getQuizzes().remove(0);
			}

			if (getQuizzes() != null && getQuizzes().size() > 0) {
				runQuizFlow();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Reads quizFlow from the host QuizActivity; with no host or a different one, it returns a
	// fresh empty list, so anything added to it is lost.
	private List<Quiz> getQuizzes() {
		if (getActivity() != null && getActivity() instanceof QuizActivity) {
			return ((QuizActivity)getActivity()).quizFlow;
		}
		else {
			return new ArrayList<>();
		}
	}

	// Does nothing when the host is not a QuizActivity.
	private void setQuizzes(List<Quiz> quizzes) {
		if (getActivity() != null && getActivity() instanceof QuizActivity) {
			((QuizActivity) getActivity()).quizFlow = quizzes;
		}
	}
}
