package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.QuizAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class QuizTest extends EventToolsTest {

    /** The lecture's unanswered quiz opens by itself; the chosen option is sent and the results shown. */
    @Test
    public void answerALecturesQuiz() {
        enter("ana@example.com", "ana123", 1);
        Activity quizzes = tool(openLecture(1), R.string.Quizzes);
        later();
        Activity dialog = opened("quiz dialog", quizzes);
        RecyclerView options = (RecyclerView) dialog.findViewById(R.id.recyclerView);
        waitFor("options", () -> options.getAdapter() != null && options.getAdapter().getItemCount() == 3);
        assertEquals("Which language do you use most at work?", ((TextView) dialog.findViewById(R.id.txtQuestion)).getText().toString());
        item(options, 1).performClick();
        click(dialog, R.id.btnSubmit);
        Activity results = opened("answer", dialog);
        assertEquals(QuizResultActivity.class, results.getClass());
        ListView list = (ListView) results.findViewById(R.id.listView);
        waitFor("results", () -> list.getAdapter().getCount() == 3);
        assertEquals("Kotlin (50%)", row(list, 1, R.id.textOption));
    }

    /** Only unanswered quizzes are queued; closing the last one opens none; the list shows the answer given. */
    @Test
    public void answeredQuizzesAreListedButNotAskedAgain() {
        enter("carla@example.com", "carla123", 1);
        Activity quizzes = tool(openLecture(3), R.string.Quizzes);
        later();
        Activity dialog = opened("quiz dialog", quizzes);
        assertEquals(3, dialog.getIntent().getIntExtra("quizID", 0));
        dialog.onBackPressed();
        back(dialog);
        assertNull(shadowOf(quizzes).peekNextStartedActivity());
        ListView list = (ListView) quizzes.findViewById(R.id.listView);
        waitFor("quiz list", () -> list.getAdapter().getCount() == 2);
        assertEquals(quizzes.getString(R.string.text_your_answer) + " Designers", row(list, 0, R.id.quizAnswer));
    }

    /** A second answer to the same quiz (e.g. from a push) is refused and no results open. */
    @Test
    public void answeringTwiceIsRefused() {
        enter("carla@example.com", "carla123", 1);
        openLecture(1);
        Activity dialog = show(DialogQuizActivity.class, new Intent().putExtra("quizID", 1));
        RecyclerView options = (RecyclerView) dialog.findViewById(R.id.recyclerView);
        waitFor("options", () -> options.getAdapter() != null);
        item(options, 0).performClick();
        click(dialog, R.id.btnSubmit);
        waitFor("answer", dialog::isFinishing);
        assertEquals(dialog.getString(R.string.toastAlreadyAnsweredQuiz), toast());
        assertNull(shadowOf(dialog).peekNextStartedActivity());
    }

    /** Staff add a quiz with its options to a lecture; the list shows it when they come back. */
    @Test
    public void staffCreateAQuiz() {
        enter("staff@example.com", "staff123", 1);
        Activity quizzes = tool(openLecture(2), R.string.Quizzes);
        shadowOf(quizzes).clickMenuItem(R.id.action_add);
        Activity add = open(quizzes);
        type(add, R.id.editQuestion, "Which IDE do you use?");
        option(add, "IntelliJ");
        option(add, "Eclipse");
        shadowOf(add).clickMenuItem(R.id.action_save);
        waitFor("quiz saved", add::isFinishing);
        assertEquals(100, shadowOf(add).getResultCode());
        back(add);
        ListView list = (ListView) quizzes.findViewById(R.id.listView);
        waitFor("quiz list", () -> list.getAdapter().getCount() == 1);
        assertEquals("Which IDE do you use?", row(list, 0, R.id.quizText));
        assertEquals(2, ((QuizAdapter) list.getAdapter()).data.get(0).getOptionList().size());
    }

    /** A quiz needs an option and a text longer than three characters before anything is sent. */
    @Test
    public void aQuizNeedsOptionsAndText() {
        enter("staff@example.com", "staff123", 1);
        Activity quizzes = tool(openLecture(2), R.string.Quizzes);
        shadowOf(quizzes).clickMenuItem(R.id.action_add);
        Activity add = open(quizzes);
        type(add, R.id.editQuestion, "Why?");
        shadowOf(add).clickMenuItem(R.id.action_save);
        assertEquals(add.getString(R.string.toastAtLeastOneAnswer), toast());
        option(add, "Because");
        type(add, R.id.editQuestion, "Why");
        shadowOf(add).clickMenuItem(R.id.action_save);
        assertTrue(((EditText) add.findViewById(R.id.editQuestion)).getError() != null);
        assertFalse(add.isFinishing() || ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    private static void option(Activity add, String text) {
        click(add, R.id.buttonAddAnswer);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editOption)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
