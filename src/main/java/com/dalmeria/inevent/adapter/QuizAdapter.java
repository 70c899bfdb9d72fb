/*
 * Lists the quizzes for the signed-in user, choosing each row's state at bind time. If the user
 * has answered, the row shows their chosen option and a See answers button. If the user is staff,
 * it shows how many people answered and See answers. Otherwise it shows an Answer button that
 * opens a dialog listing the option texts. See answers stores the quiz as the current quiz in
 * GlobalContents and then opens the result screen.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dalmeria.inevent.QuizActivity;
import com.dalmeria.inevent.QuizResultActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.fragment.QuizFragment;

import java.util.List;

public class QuizAdapter extends BaseAdapter {

    public List<Quiz> data;
    private Activity activity;
    private QuizFragment fragment;
    /**
     * Inflater of this adapter's own activity, set in the constructor.
     */
    private LayoutInflater inflater = null;

    /**
     * The fragment's globalContents must be set before the first getView, which reads the
     * signed-in user through it.
     */
    public QuizAdapter(QuizActivity activity, List<Quiz> questionList, QuizFragment fragment) {
        this.activity = activity;
        this.data = questionList;
        this.fragment = fragment;

        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {

        // A null list shows zero rows, but getView itself does not check for null.
        return data == null ? 0 : data.size();
    }

    @Override
    public View getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Sums the option counts; for counts 3, 0 and 2 the total is 5.
     */
    private int getTotalVotes(Quiz quiz) {
        int total = 0;

        for (Quiz.Option option : quiz.getOptionList()) total += option.count;

        return total;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;

        // The holder is stored in the tag after binding, for new and recycled rows alike.
        if (view == null) {
            view = inflater.inflate(R.layout.adapter_quiz, null);

            holder = new ViewHolder();
            holder.quizText = (TextView) view.findViewById(R.id.quizText);
            holder.quizAnswer = (TextView) view.findViewById(R.id.quizAnswer);

            holder.buttonAnswer = (Button) view.findViewById(R.id.buttonAnswer);
            holder.buttonSeeAnswers = (Button) view.findViewById(R.id.buttonSeeAnswers);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Rebound on every call, so the click listeners read the quiz now shown in this row when
        // tapped, not the one from when they were made.
        holder.quiz = data.get(i);

        holder.quizText.setText(holder.quiz.getText());

        if (holder.quiz.hasAnswered()) {
            // The answer text is set only when an option ID equals the person's answer ID; the
            // loop stops at the first match.
            for (Quiz.Option item : holder.quiz.getOptionList()) {
                if (item.optionID == holder.quiz.getPersonAnswer()) {
                    holder.quizAnswer.setText(activity.getString(R.string.text_your_answer) + " " + item.text);
                    break;
                }
            }

            holder.quizAnswer.setVisibility(View.VISIBLE);
            holder.buttonAnswer.setVisibility(View.GONE);
            holder.buttonSeeAnswers.setVisibility(View.VISIBLE);
        } else if (fragment.globalContents.getAuthenticatedUser().isStaff(activity)){
            int votes = getTotalVotes(holder.quiz);

            // Exactly 1 uses the singular string; 0 and every higher count use the plural, e.g. 0
            // becomes "0 " plus xPeopleAnswered.
            if (votes == 1) {
                holder.quizAnswer.setText(votes + " " + activity.getString(R.string.xPersonAnswered));
            } else {
                holder.quizAnswer.setText(votes + " " + activity.getString(R.string.xPeopleAnswered));
            }

            holder.buttonAnswer.setVisibility(View.GONE);
            holder.buttonSeeAnswers.setVisibility(View.VISIBLE);
        } else  {
            holder.quizAnswer.setVisibility(View.GONE);
            holder.buttonAnswer.setVisibility(View.VISIBLE);
            holder.buttonSeeAnswers.setVisibility(View.GONE);
        }

        view.setTag(holder);

        holder.buttonAnswer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);
                builderSingle.setTitle(holder.quiz.getText());

                // Each option's text becomes one dialog row, in option-list order, so the tapped
                // index matches the option's position.
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity,
                        android.R.layout.select_dialog_item);

                for (Quiz.Option item : holder.quiz.getOptionList()) {
                    arrayAdapter.add(item.text);
                }

                builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String strName = arrayAdapter.getItem(which);

                        for (Quiz.Option item : holder.quiz.getOptionList()) {
                            if (item.text.equals(strName)) { break; }
                        }

                        dialog.dismiss();
                    }
                });
                builderSingle.setNegativeButton(R.string.buttonCancel, null);
                builderSingle.show();
            }
        });

        holder.buttonSeeAnswers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stored before startActivity so the quiz is already in GlobalContents when the
                // result screen opens.
                fragment.globalContents.setCurrentQuiz(holder.quiz);

                Intent intent = new Intent(activity, QuizResultActivity.class);
                activity.startActivity(intent);
                // Called after startActivity to apply the slide transition to this screen change.
                GlobalContents.slideTransitionBegin(activity);
            }
        });

        return view;
    }

    public static class ViewHolder {
        public TextView quizText;
        public TextView quizAnswer;
        public Button buttonAnswer;
        public Button buttonSeeAnswers;
        public Quiz quiz;
    }

}
