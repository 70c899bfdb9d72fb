package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;

public class FeedbackTest extends EventToolsTest {

    /** Rating a lecture and commenting; the form shows the answers given when opened again. */
    @Test
    public void answerALecturesFeedback() {
        enter("ana@example.com", "ana123", 1);
        Activity lecture = openLecture(1);
        Activity form = tool(lecture, R.string.buttonSendFeedback);
        View content = loaded(form);
        ((RatingBar) content.findViewWithTag("5_INTEGER_view")).setRating(4);
        ((TextView) content.findViewWithTag("6_TEXT_view")).setText("More time for questions");
        click(form, R.id.btnDone);
        waitFor("answers sent", form::isFinishing);
        assertEquals(form.getString(R.string.snackbar_text_thank_you), toast());

        content = loaded(tool(lecture, R.string.buttonSendFeedback));
        assertEquals(4f, ((RatingBar) content.findViewWithTag("5_INTEGER_view")).getRating(), 0f);
        assertEquals("More time for questions", ((TextView) content.findViewWithTag("6_TEXT_view")).getText().toString());
    }

    /** The event survey of a reminder asks a follow-up only after a yes, and is not sent without its required rating. */
    @Test
    public void eventSurveyFollowUpsAndRequiredAnswers() {
        enter("carla@example.com", "carla123", 1);
        Activity form = show(FeedbackActivity.class, new Intent().putExtra("eventID", 1));
        View content = loaded(form);
        View followUp = content.findViewWithTag("3_TEXT");
        assertEquals(View.GONE, followUp.getVisibility());
        ((RadioGroup) content.findViewWithTag("2_BOOL_view")).check(R.id.radioYes);
        assertEquals(View.VISIBLE, followUp.getVisibility());

        click(form, R.id.btnDone);
        later();
        assertEquals(form.getString(R.string.requiredField) + ": How would you rate the event?", snackbar(form));
        assertFalse(form.isFinishing());
        ((RatingBar) content.findViewWithTag("1_INTEGER_view")).setRating(5);
        click(form, R.id.btnDone);
        waitFor("answers sent", form::isFinishing);
    }

    /** A meeting's reminder opens the meeting's questions, and a card that names one question opens it alone. */
    @Test
    public void meetingAndSingleQuestionFeedback() {
        JsonObject question = server.store.find("feedbacks", "feedbackID", "6").deepCopy();
        question.remove("activityID");
        question.addProperty("feedbackID", "7");
        question.addProperty("meetingID", "1");
        server.store.table("feedbacks").add(question);
        enter("carla@example.com", "carla123", 1);
        Activity form = show(FeedbackActivity.class, new Intent().putExtra("meetingID", 1));
        View content = form.findViewById(R.id.layoutContent);
        waitFor("the meeting's question", () -> content.findViewWithTag("7_TEXT") != null);
        assertNull(content.findViewWithTag("1_INTEGER"));
        ((TextView) content.findViewWithTag("7_TEXT_view")).setText("A good match");
        click(form, R.id.btnDone);
        waitFor("answer sent", form::isFinishing);
        assertEquals("A good match", server.store.find("feedbackAnswers", "feedbackID", "7").get("value").getAsString());

        View single = loaded(show(FeedbackActivity.class, new Intent().putExtra("feedbackID", 5)));
        assertNotNull(single.findViewWithTag("5_INTEGER"));
        assertNull(single.findViewWithTag("6_TEXT"));
    }

    private static View loaded(Activity form) {
        View content = form.findViewById(R.id.layoutContent);
        waitFor("form", () -> content.findViewWithTag("1_INTEGER") != null || content.findViewWithTag("5_INTEGER") != null);
        return content;
    }
}
