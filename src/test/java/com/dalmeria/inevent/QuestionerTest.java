package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

public class QuestionerTest extends EventToolsTest {

    /** An attendee sees the approved questions and her own, takes back her vote and asks a new one. */
    @Test
    public void askAndVoteOnQuestionsToTheSpeaker() {
        enter("ana@example.com", "ana123", 1);
        Activity questions = tool(openLecture(1), R.string.Questions);
        ListView list = loaded(questions);
        assertEquals(2, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals(questions.getString(R.string.votes, "1"), text(first, R.id.votes));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.waitingForApproval).getVisibility());

        first.findViewById(R.id.voteUp).performClick();
        waitFor("vote taken back", () -> text(row(list, 0), R.id.votes).equals(questions.getString(R.string.votes, "0")));

        shadowOf(questions).clickMenuItem(R.id.action_add);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.editQuestion)).setText("Is there a recording?");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("question sent", () -> ShadowToast.getLatestToast() != null && toast().equals(questions.getString(R.string.toastYourQuestionWasSent)));
        assertEquals(3, loaded(questions).getAdapter().getCount());
    }

    /** The questions others sent wait for the organizers before anybody else sees them. */
    @Test
    public void othersPendingQuestionsStayHidden() {
        enter("carla@example.com", "carla123", 1);
        ListView list = loaded(tool(openLecture(1), R.string.Questions));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("How will AI change the way we write code?", text(row(list, 0), R.id.personQuestion));
    }

    /** Staff see every question and approve a waiting one. */
    @Test
    public void staffApproveAQuestion() {
        enter("staff@example.com", "staff123", 1);
        Activity questions = tool(openLecture(3), R.string.Questions);
        ListView list = loaded(questions);
        row(list, 0).findViewById(R.id.buttonApprove).performClick();
        waitFor("approved", () -> row(list, 0).findViewById(R.id.layoutActions).getVisibility() == View.GONE);
        shadowOf(questions).clickMenuItem(R.id.action_refresh);
        loaded(questions);
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.layoutActions).getVisibility());
    }

    /** On a slow network (the first answer comes after the screen's first refresh) each question shows once. */
    @Test
    public void slowFirstLoadShowsEachQuestionOnce() {
        enter("ana@example.com", "ana123", 1);
        Activity lecture = openLecture(1);
        Activity questions;
        synchronized (server.store) { // the backend answers only after the screen has been up a second
            questions = tool(lecture, R.string.Questions);
            later();
        }
        ListView list = loaded(questions);
        Set<String> asked = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            asked.add(text(row(list, i), R.id.personQuestion));
        assertEquals(asked.size(), list.getAdapter().getCount());
    }

    /** The list once the loads that opening (or a refresh) started have come back, one after the other. */
    private static ListView loaded(Activity questions) {
        ListView list = (ListView) questions.findViewById(R.id.listView);
        waitFor("questions", () -> list.getAdapter().getCount() > 0);
        later();
        SwipeRefreshLayout pull = (SwipeRefreshLayout) questions.findViewById(R.id.pullToRefreshLayout);
        waitFor("questions", () -> !pull.isRefreshing());
        return list;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
