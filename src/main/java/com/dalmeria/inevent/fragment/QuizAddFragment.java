/*
 * Builds a new quiz for the current lecture from a question text and a list of answer options,
 * each entered through its own dialog. Saving first creates the quiz on the server. Once the
 * server accepts it, one request per option attaches the answers. The screen closes with result
 * code 100 only after every answer request has responded. The lecture ID is kept in the saved
 * state so that a recreated fragment can reload the lecture from the local database and make it
 * current again.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.QuizAddActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.OptionAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

@SuppressLint({"SimpleDateFormat", "NewApi"})
public class QuizAddFragment extends Fragment {

    private List<String> optionList;
    private QuizAddActivity mainActivity = null;
    private Lecture lecture = null;
    private View rootView = null;
    private GlobalContents globalContents;
    private LayoutInflater inflater = null;
    private ViewGroup container = null;
    private EditText editQuizText;
    private OptionAdapter optionAdapter;
    private ListView optionListView;
    // The database helper and lecture DAO are obtained only when restoring from saved state.
    private DatabaseHelper dh = null;
    private Dao<Lecture, Integer> lectureDao = null;

    public void onCreate(Bundle savedInstanceState) {

        // The host is cast before super.onCreate runs, so this fragment requires a
        // QuizAddActivity.
        mainActivity = (QuizAddActivity) getActivity();

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the lecture ID is saved; onCreateView uses it to query the lecture back.
        savedInstanceState.putInt("lectureID", this.lecture.getActivityID());
        super.onSaveInstanceState(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        globalContents = GlobalContents.getGlobalContents(mainActivity);

        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is absent.
            int id = savedInstanceState.getInt("lectureID");

            dh = ContentHelper.getDbHelper(mainActivity);
            try {
                lectureDao = dh.getLectureDao();
                this.lecture = lectureDao.queryForId(id);
                // The restored lecture also becomes the global current lecture, so other screens
                // see the same one.
                globalContents.setCurrentLecture(this.lecture);
            } catch (SQLException e) {
                e.printStackTrace();
                // A failed database query closes the screen.
                mainActivity.finish();
            }
        } else {
            this.lecture = globalContents.getCurrentLecture();
        }

        // Covers both a missing global lecture and an ID with no database row, because ORMLite's
        // queryForId returns null when nothing matches.
        if (this.lecture == null) {
            ToastHelper.make(R.string.toastActivityInexistent, mainActivity);
            mainActivity.finish();
            return null;
        } else {
            this.inflater = inflater;
            this.container = container;
        }

        mainActivity.getSupportActionBar().setTitle(R.string.AddQuiz);

        return elaborateView();
    }

    private View elaborateView() {
        rootView = inflater.inflate(R.layout.fragment_quiz_add, container, false);

        optionList = new ArrayList<>();

        Button buttonAddAnswer = (Button) rootView.findViewById(R.id.buttonAddAnswer);
        buttonAddAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newOption();
            }
        });

        editQuizText = (EditText) rootView.findViewById(R.id.editQuestion);

        optionListView = (ListView) rootView.findViewById(R.id.listView);

        // The adapter holds the entered options, and CreateQuiz reads its count and items when
        // saving.
        optionAdapter = new OptionAdapter(mainActivity);
        optionListView.setAdapter(optionAdapter);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.edit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                mainActivity.finish();
                break;
            case R.id.action_save:
                // Constructing CreateQuiz validates the form and, if the form passes, sends the
                // request at once.
                new CreateQuiz();
                break;
            case R.id.action_cancel:
                mainActivity.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void newOption() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
        dialogBuilder.setTitle(R.string.dialog_new_answer);

        LayoutInflater optionInflater = mainActivity.getLayoutInflater();

        View optionView = optionInflater.inflate(R.layout.dialog_option, null);
        // Declared final so the OK listener can read it after the dialog is built.
        final EditText option = (EditText) optionView.findViewById(R.id.editOption);

        dialogBuilder.setView(optionView);

        dialogBuilder.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // The typed text is appended to the adapter as a new option.
                optionAdapter.addItem(option.getText().toString());
            }
        });

        dialogBuilder.setNegativeButton(R.string.buttonCancel, null);
        dialogBuilder.show();
    }

    class CreateQuiz extends Delegate {

        /**
         * Progress dialog shown while the quiz and its answers are sent; the last AddAnswer
         * response dismisses it.
         */
        private ProgressDialog dialog;
        /**
         * Number of answer responses received so far, compared with the option count to know when
         * all of them have returned.
         */
        private int answersAdded = 0;

        public CreateQuiz() {
            // At least one option is required before the text is checked. The text must then be
            // longer than three characters, so "Why?" passes and "Why" puts an error on the field.
            if (optionAdapter.getCount() == 0) {
                ToastHelper.make(R.string.toastAtLeastOneAnswer, mainActivity);
            } else if (editQuizText.getText().toString().length() <= 3) {
                editQuizText.setError(getString(R.string.errTextTooShort));
            } else {
                dialog = new ProgressDialog(mainActivity);
                dialog.setMessage(getString(R.string.progress_please_wait));
                // Touches outside the dialog do not dismiss it, so it stays up until the answers
                // finish.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                DefAPI api = new DefAPI(this);
                Quiz.create(
                        globalContents.getAuthenticatedUser().getTokenID(),
                        String.valueOf(lecture.getActivityID()),
                        editQuizText.getText().toString(),
                        api);
            }
        }

        @Override
        public void requestResults(boolean connected, Response<String> response, JSONObject json, String ID) {
            if (!connected || response.code() != 200) {
                dialog.dismiss();
            }
            if (connected) {
                switch (response.code()) {
                    case 200:
                        try {
                            // The created quiz is read from the first element of the response's
                            // "data" array. Its answers are then posted, one request each, in
                            // adapter order.
                            JSONArray data = json.getJSONArray("data");
                            Quiz quiz = new Quiz(data.getJSONObject(0));
                            for (int i = 0; i < optionAdapter.getCount(); i++) {
                                new AddAnswer(quiz, optionAdapter.getItemList().get(i));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                    case 401:
                        // A 401 asks the user to sign in again and posts UnauthorizedEvent on the
                        // bus for whatever handles re-authentication.
                        ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
                        EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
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
        public void bitmapDelegate(Bitmap bm, int status, int position) {}

        @Override
        public Context getContext() {
            return mainActivity;
        }

        class AddAnswer extends Delegate {

            public AddAnswer(Quiz quiz, String answer) {
                DefAPI api = new DefAPI(this);
                // Each answer is a separate request, sent on construction and counted when its
                // response arrives.
                quiz.addAnswer(globalContents.getAuthenticatedUser().getTokenID(), answer, api);
            }


            @Override
            public void requestResults(boolean connected, Response<String> response, JSONObject json, String ID) {
                // Close the screen once every answer request has returned
                answersAdded++;
                // The counter grows on every response, connected or not and whatever its status,
                // so with three options the third response to come back closes the screen.
                if (answersAdded == optionAdapter.getCount()) {
                    dialog.dismiss();
                    mainActivity.setResult(Codes.FOR_REFRESH_OK);
                    mainActivity.finish();
                }
            }

            @Override
            public DefAPI getAPI() {
                return null;
            }

            @Override
            public void bitmapDelegate(Bitmap bm, int status, int position) {}

            @Override
            public Context getContext() {
                return mainActivity;
            }
        }
    }

}
