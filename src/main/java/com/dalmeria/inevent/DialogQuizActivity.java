/*
 * Shows one quiz question with its answer options and sends the chosen answer, talking to the quiz
 * service only through events on the default EventBus. Each resume reads the quiz ID from the
 * intent, posts a fetch event and waits. The reply handler builds a Quiz and fills the list, and a
 * row tap stores the picked option in the submit button's tag. Submit reads that tag back and
 * posts the answer, and the HTTP status of the answer reply decides the toast and whether the
 * result screen opens. finish is overridden to set the result again and close any open progress
 * dialog.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.QuizToAwnserAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.QuizService;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DialogQuizActivity extends ToolbarActivity{

    private RecyclerView recyclerView;
    private Button btnSubmit;
    /**
     * Shared by the fetch and the answer requests. Each request puts a new dialog here, and
     * displayQuiz, the reply handlers and finish dismiss whichever dialog the field holds at that
     * moment.
     */
    private ProgressDialog progressDialogLoading;
    private GlobalContents globalContents;
    private TextView toolbarDescription;
    private TextView txtQuestion;


    /**
     * Only binds views and sets up the action bar. Loading happens in onResume, so it is repeated
     * on every resume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quiz_with_images_layout);

        globalContents = GlobalContents.getGlobalContents(this);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        toolbarDescription = (TextView) findViewById(R.id.toolbarDescription);
        txtQuestion = (TextView) findViewById(R.id.txtQuestion);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and unregistered in onStop, so replies that arrive after pause but
        // before stop are still delivered.
        EventBusHelper.register(EventBus.getDefault(), DialogQuizActivity.this);
        // -1 is the fallback when the intent carries no quizID, and it closes the screen at once
        // below.
        final int quizID = getIntent().getIntExtra("quizID",-1);

        // Result code 6 is set before any check, so the caller receives it on the early exits as
        // well.
        setResult(6);

        if(quizID == -1){
            finish();
            return;
        }

        if(globalContents.getAuthenticatedUser() == null){
            ToastHelper.make(R.string.toastPleaseSignIn, this);
            finish();
        }else {
            progressDialogLoading = new ProgressDialog(this);
            progressDialogLoading.setMessage(getString(R.string.progress_please_wait));
            progressDialogLoading.show();
            // The reply arrives as GotQuizEvent or GetQuizErrorEvent. The dialog shown above stays
            // up until displayQuiz or finish dismisses it.
            EventBus.getDefault().post(new QuizService.GetQuizEvent(globalContents.getAuthenticatedUser(), quizID));
        }

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tag is set only by a row tap in displayQuiz, so a null tag or a tag of
                // another type means no option has been chosen yet.
                if(v != null && v.getTag() != null && v.getTag() instanceof QuizToAwnserAdapter.Data){
                    QuizToAwnserAdapter.Data dataOption = (QuizToAwnserAdapter.Data) v.getTag();

                    // Both parts are needed to build the answer. For example, a tag whose option
                    // has ID 3 posts RespondQuizEvent(user, quiz, 3).
                    if(dataOption.quiz != null && dataOption.option != null) {
                        if (v.getContext() != null) {
                            progressDialogLoading = new ProgressDialog(v.getContext());
                            progressDialogLoading.setMessage(getString(R.string.progress_please_wait));
                            progressDialogLoading.show();
                        }
                        EventBus.getDefault().post(new QuizService.RespondQuizEvent(globalContents.getAuthenticatedUser(), dataOption.quiz, dataOption.option.optionID));


                    } else {
                        SnackbarHelper.make(recyclerView, getString(R.string.choose_one_option));
                    }
                } else {
                    SnackbarHelper.make(recyclerView, getString(R.string.choose_one_option));
                }
            }
        });
    }

    @Override
    protected void onStop() {
        EventBusHelper.unregister(EventBus.getDefault(), DialogQuizActivity.this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotQuizEvent(QuizService.GotQuizEvent gotQuizEvent){
        Quiz quiz;
        // A 200 reply yields a quiz only when the body and its self part are present. A 200 reply
        // with an empty body gets the generic error toast rather than the network error toast.
        if(gotQuizEvent.response.code() == HttpURLConnection.HTTP_OK){
            if (gotQuizEvent.response.body() != null && gotQuizEvent.response.body().self != null) {
                quiz = new Quiz(gotQuizEvent.response.body().self);
                displayQuiz(quiz);
            } else {
                ToastHelper.make(R.string.toastSomethingWentWrong, this);
                finish();
            }
        } else if (gotQuizEvent.response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
            ToastHelper.make(R.string.toastQuizNotFound, this);
            finish();
        } else {
            // Any other status is turned into the same error event a failed call produces, so
            // onQuizErrorEvent handles both cases with one toast and finish.
            EventBus.getDefault().post(new QuizService.GetQuizErrorEvent(new Exception()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuizErrorEvent(QuizService.GetQuizErrorEvent getQuizErrorEvent){
        ToastHelper.make(R.string.toastNetworkError, this);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRespondedQuizEvent(QuizService.RespondedQuizEvent respondedQuizEvent){

        if(progressDialogLoading != null && progressDialogLoading.isShowing()){
            progressDialogLoading.dismiss();
        }

        // Each status maps to one toast, and every branch ends in finish. For example, 406 reports
        // the quiz as already answered, and only 200 can open the result screen.
        switch(respondedQuizEvent.response.code()){
            case HttpURLConnection.HTTP_FORBIDDEN:
                ToastHelper.make(R.string.notEnroledLecture, this);
                finish();
                break;

            case HttpURLConnection.HTTP_UNAUTHORIZED:
                ToastHelper.make(R.string.toastOrganizerCannotAnswer, this);
                finish();
                break;

            case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                ToastHelper.make(R.string.toastAlreadyAnsweredQuiz, this);
                finish();
                break;

            case HttpURLConnection.HTTP_OK:
                ToastHelper.make(R.string.toastThanksQuiz, this);
                // The result screen is given the answered quiz through GlobalContents, so it is
                // stored before the activity starts. Without it, the screen simply closes after
                // the thanks toast.
                if(respondedQuizEvent.respondedQuiz != null) {
                    GlobalContents.getGlobalContents(this).setCurrentQuiz(respondedQuizEvent.respondedQuiz);

                    Intent intent = new Intent(this, QuizResultActivity.class);
                    startActivity(intent);
                }
                finish();
                break;

            default:
                ToastHelper.make(R.string.toastNetworkError, this);
                finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRespondErrorEvent(QuizService.RespondQuizErrorEvent respondQuizErrorEvent){
        ToastHelper.make(R.string.toastNetworkError, this);
        finish();
    }


    /**
     * Called on the main thread from onGotQuizEvent. The toolbar shows the name of the local
     * lecture whose ID equals the quiz's activity ID, and a lookup error leaves the toolbar text
     * unchanged.
     */
    private void displayQuiz(Quiz quiz){
        txtQuestion.setText(quiz.getText());
        Lecture lecture = null;
        try {
            lecture = ContentHelper.getDbHelper(this).getLectureDao().queryForId(quiz.getActivityID());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if(lecture != null && lecture.getName() != null){
            toolbarDescription.setText(lecture.getName());
        }

        QuizToAwnserAdapter quizToAwnserAdapter = new QuizToAwnserAdapter(new BaseRecyclerAdapter.OnClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder) {
                QuizToAwnserAdapter.ViewHolder holder = (QuizToAwnserAdapter.ViewHolder) viewHolder;
                // Keeps the data of the last tapped row on the submit button. A later tap replaces
                // it, so submit sends the most recent choice.
                btnSubmit.setTag(holder.data);
            }
        }, DialogQuizActivity.this);

        List<QuizToAwnserAdapter.Data> dataList = new ArrayList<>();

        // One row per option, each also holding the whole quiz, so the submit handler can build
        // the answer from the tag alone.
        for(Quiz.Option option : quiz.getOptionList()){
            QuizToAwnserAdapter.Data data = new QuizToAwnserAdapter.Data(option, quiz);
            dataList.add(data);
        }

        quizToAwnserAdapter.setDataList(dataList);
        recyclerView.setAdapter(quizToAwnserAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // The fetch dialog is dismissed only once the list is in place.
        if(progressDialogLoading != null && progressDialogLoading.isShowing()){
            progressDialogLoading.dismiss();
        }

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide transition is applied after the default back handling.
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public void finish() {
        // Setting the result here gives closes through back or the up arrow the same code as the
        // early exits in onResume.
        setResult(6);
        if(progressDialogLoading != null && progressDialogLoading.isShowing()){
            progressDialogLoading.dismiss();
        }
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()){
            // The toolbar's up arrow behaves like the back key, including the slide transition.
            case android.R.id.home:
                onBackPressed();
                ret = true;
                break;

            default:
                ret = false;
        }
        return ret;
    }
}
