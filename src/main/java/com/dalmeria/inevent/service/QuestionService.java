/*
 * Turns question requests posted on the EventBus into Retrofit HTTP calls, and posts the outcome
 * back on the same bus. The three request events are GetQuestions, UpvoteEvent and DownvoteEvent,
 * and each has one handler. That handler fills the matching Calls method from the event's fields
 * and enqueues it. It then answers with a result event holding the raw Response, or with an error
 * event. Every HTTP status reaches the result event. A 401 also raises InEvent.UnauthorizedEvent
 * first. The bus and the Retrofit proxy are the only state, and both are set once in the
 * constructor.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.helper.NetworkHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class QuestionService {
    private EventBus bus;
    /**
     * Retrofit proxy for Calls, built once in the constructor and shared by all three handlers.
     */
    private Calls calls;

    private interface Calls {
        @GET("?action=question.find")
        Call<List<Question>> find(@Query("tokenID") String tokenID, @Query("activityID") Integer activityID,
                                  @Query("selection") String selection, @Query("limit") Integer limit,
                                  @Query("offset") Integer offset);

        @GET("?action=question.downvote")
        Call<JsonResponse> downvote(@Query("tokenID") String tokenID, @Query("questionID") Integer questionID);

        @GET("?action=question.upvote")
        Call<JsonResponse> upvote(@Query("tokenID") String tokenID, @Query("questionID") Integer questionID);
    }

    public QuestionService(EventBus bus, Context context) {
        this.bus = bus;
        // Retrofit generates the Calls implementation at runtime. The Retrofit instance from
        // NetworkHelper supplies the base URL and the body converters.
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    /**
     * EventBus calls this only while the service is registered, on a background thread of its own.
     * For example, GetQuestions(user, lecture, "all", 20, 40) requests question.find with the
     * user's token, the lecture's activity ID, selection=all, limit=20 and offset=40.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetQuestions(final GetQuestions e) {

        calls.find(e.user.getTokenID(), e.lecture.getActivityID(), e.selection, e.limit, e.offset).enqueue(new Callback<List<Question>>() {
            @Override
            public void onResponse(Call<List<Question>> call, Response<List<Question>> response) {
                // onResponse fires for every HTTP status, not only success. On 401 the
                // unauthorized event goes out first, and GotQuestions is still posted, so its
                // subscribers must check the response themselves.
                if (response.code() == 401) bus.post(new InEvent.UnauthorizedEvent());
                bus.post(new QuestionService.GotQuestions(response));
            }

            @Override
            public void onFailure(Call<List<Question>> call, Throwable t) {
                // Reached only when no usable HTTP response exists, for example an I/O error, a
                // cancelled call or a body the converter could not parse.
                bus.post(new QuestionService.GetQuestionsError());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onQuestionDownvote(final DownvoteEvent e) {

        calls.downvote(e.user.getTokenID(), e.question.getQuestionID()).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                if (response.code() == 401) bus.post(new InEvent.UnauthorizedEvent());
                // Sends back the same Question instance from the request, so a subscriber can
                // match the reply to the item that was voted on.
                bus.post(new QuestionService.DownvotedEvent(e.question, response));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new QuestionService.DownvoteEventError());
            }
        });
    }
    /**
     * Mirrors the downvote handler, including the 401 handling, but targets question.upvote and
     * posts the upvote events.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onQuestionUpvote(final UpvoteEvent e) {

        calls.upvote(e.user.getTokenID(), e.question.getQuestionID()).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                if (response.code() == 401) bus.post(new InEvent.UnauthorizedEvent());
                bus.post(new QuestionService.UpvotedEvent(e.question, response));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new QuestionService.UpvoteEventError());
            }
        });
    }

    public static class UpvoteEvent {
        public final Person user;
        public final Question question;
        public UpvoteEvent(Person user, Question question) {
            this.user = user;
            this.question = question;
        }
    }
    /**
     * The response may carry any status, so a subscriber should check it before reading the body.
     */
    public static class UpvotedEvent {
        public final Question question;
        public final Response<JsonResponse> response;
        public UpvotedEvent(Question question, Response<JsonResponse> response) {
            this.question = question;
            this.response = response;
        }
    }
    /**
     * Has no fields; it only signals that the upvote produced no HTTP response.
     */
    public static class UpvoteEventError {
    }

    public static class DownvoteEvent {
        public final Person user;
        public final Question question;
        public DownvoteEvent(Person user, Question question) {
            this.user = user;
            this.question = question;
        }
    }
    public static class DownvotedEvent {
        public final Question question;
        public final Response<JsonResponse> response;
        public DownvotedEvent(Question question, Response<JsonResponse> response) {
            this.question = question;
            this.response = response;
        }
    }
    public static class DownvoteEventError {
    }

    public static class GotQuestions {
        public final Response<List<Question>> response;
        public GotQuestions(Response<List<Question>> response) {
            this.response = response;
        }
    }

    /**
     * The handler dereferences user and lecture, so neither may be null. Limit and offset are
     * primitives, so they are always sent, while a null selection is left out of the URL.
     */
    public static class GetQuestions {
        public final Person user;
        public final Lecture lecture;
        public final String selection;
        public final int limit;
        public final int offset;

        public GetQuestions(Person user, Lecture lecture, String selection, int limit, int offset) {
            this.user = user;
            this.lecture = lecture;
            this.selection = selection;
            this.limit = limit;
            this.offset = offset;
        }
    }

    public static class GetQuestionsError {
    }
}
