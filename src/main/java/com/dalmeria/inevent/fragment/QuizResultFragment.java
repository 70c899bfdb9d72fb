/*
 * Shows the text and option list of the quiz held in GlobalContents, as returned by the server.
 * The quiz is read when the view is created, and onRefresh then starts a GetResults request that
 * calls Quiz.get with the user's token. Its Delegate callback parses the first element of the
 * "data" array into a new Quiz and passes that quiz's options to QuizResultAdapter. The host must
 * be a ToolbarActivity with a support action bar, and a current quiz must be set before the view
 * is created.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.QuizResultAdapter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * This fragment only specialize the quiz answer visualization.
 */
@SuppressLint({"SimpleDateFormat", "NewApi"})
public class QuizResultFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener {

	private ToolbarActivity mainActivity = null;
	private GlobalContents globalContents;
	private TextView textQuiz;
	private Quiz quiz = null;
	private View rootView = null;
	private LayoutInflater inflater = null;
	private ViewGroup container = null;
	private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout = null;

	private QuizResultAdapter resultAdapter = null;
	private ListView resultList = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The host is cast before super.onCreate; a host that is not a ToolbarActivity throws
		// ClassCastException here.
		mainActivity = (ToolbarActivity) getActivity();

		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		globalContents = GlobalContents.getGlobalContents(mainActivity);

		quiz = globalContents.getCurrentQuiz();

		// With no current quiz, it shows a toast, finishes the host, and returns null so no view
		// is shown.
		if (quiz == null) {
			ToastHelper.make(R.string.toastActivityInexistent, mainActivity);
			mainActivity.finish();
			return null;
		} else {
			this.inflater = inflater;
			this.container = container;

			// getSupportActionBar() is used without a null check, so the host must provide an
			// action bar.
			mainActivity.getSupportActionBar().setTitle(getString(R.string.Answers));

			return elaborateView();
		}
	}

	private View elaborateView() {
		rootView = inflater.inflate(R.layout.fragment_quiz_result, container,
				false);

		mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);

		mPullToRefreshLayout.setOnRefreshListener(this);
		mPullToRefreshLayout
				.setScrollView((ScrollView) rootView.findViewById(R.id.scrollView));

		resultList = (ListView) rootView.findViewById(R.id.listView);

		resultAdapter = new QuizResultAdapter(mainActivity);

		resultList.setAdapter(resultAdapter);

		textQuiz = (TextView) rootView.findViewById(R.id.textQuiz);

		// Loads as soon as the view exists; textQuiz and resultAdapter are assigned above, so the
		// callback can fill them.
		onRefresh();

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();

		inflater.inflate(R.menu.refresh, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				mainActivity.finish();
				break;
			}
			case R.id.action_refresh: {
				onRefresh();
				break;
			}

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRefresh() {
		mPullToRefreshLayout.setRefreshing(true);
		// The constructor itself sends the request; the instance is not stored, and its results
		// come back through requestResults.
		new GetResults();
	}

	// A Delegate that sends one quiz request per instance and receives the reply in
	// requestResults; getAPI and getContext supply the DefAPI instance and the host context.
	class GetResults extends Delegate {
		private DefAPI api = null;

		public GetResults() {
			api = new DefAPI(this);

			// The quiz ID is sent as a string together with the authenticated user's token, so a
			// signed-in user is required.
			Quiz.get(globalContents.getAuthenticatedUser().getTokenID(), String.valueOf(quiz.getQuizID()), api);
		}

		@Override
		public void requestResults(boolean internet, Response<String> response,
				JSONObject result, String textToExtract) {
			// When internet is false, only a sync-failure toast is shown; otherwise the reply is
			// handled by HTTP status.
			if (internet) {
				switch (response.code()) {
					case 200: {
						JSONObject quizJSON;
						try {
							// Only the first element of "data" is read; a missing or empty array
							// throws JSONException, which is reported below as a sync failure.
							quizJSON = result.getJSONArray("data").getJSONObject(0);
							// Replaces the quiz field, so later refreshes request the quiz ID
							// taken from this new object.
							quiz = new Quiz(quizJSON);
							quiz.getOptionList();

							if (resultAdapter != null) {
								resultAdapter.setItems(quiz.getOptionList());
							}

							if (textQuiz != null) {
								textQuiz.setText(quiz.getText());
							}

						} catch (JSONException e) {
							ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
							e.printStackTrace();
						}
						break;
					}
					case 401: {
						ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
						EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
						break;
					}
					default: {
						ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
					}
				}

			} else {
				ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
			}
			// Runs on every outcome, so the spinner always stops.
			mPullToRefreshLayout.setRefreshing(false);
		}

		@Override
		public DefAPI getAPI() {
			return this.api;
		}

		@Override
		public Context getContext() {
			return mainActivity;
		}

		/**
		 * Left empty because this request loads no images.
		 */
		@Override
		public void bitmapDelegate(Bitmap bm, int which, int index) {

		}
	}
}
