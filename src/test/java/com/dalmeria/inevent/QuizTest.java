package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class QuizTest extends EventToolsTest {

    /** Q1, Q3: the lecture's unanswered quiz opens by itself; the chosen option is sent and the results shown. */
    @Test
    public void answerALecturesQuiz() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        enter("ana@example.com", "ana123", 1);
        Activity quizzes = tool(openLecture(1), R.string.Quizzes);
        assertEquals(QuizActivity.class, quizzes.getClass());
        later();
        Activity dialog = opened("quiz dialog", quizzes);
        RecyclerView options = (RecyclerView) dialog.findViewById(R.id.recyclerView);
        waitFor("options", () -> options.getAdapter() != null && options.getAdapter().getItemCount() == 3);
        assertEquals("Which language do you use most at work?", ((TextView) dialog.findViewById(R.id.txtQuestion)).getText().toString());
        options.measure(0, 0);
        options.layout(0, 0, 480, 800);
        options.getChildAt(1).performClick();
        click(dialog, R.id.btnSubmit);
        Activity results = opened("answer", dialog);
        assertEquals(QuizResultActivity.class, results.getClass());
        ListView list = (ListView) results.findViewById(R.id.listView);
        waitFor("results", () -> list.getAdapter().getCount() == 3);
        assertEquals("Kotlin (50%)", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.textOption)).getText().toString());
    }
}
