/*
 * Bridges quiz requests on the EventBus to Retrofit calls for three actions: fetching one quiz,
 * listing the quizzes of an activity, and answering a quiz. Each handler reads its request event,
 * builds the call, enqueues it, and posts either a result event wrapping the Response or an error
 * event that carries the Throwable. Any event's user may be null, in which case an empty token is
 * sent rather than skipping the request. The HTTP status is never inspected here, so subscribers
 * decide what a non-2xx response means.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.abstractions.ErrorEvent;
import com.dalmeria.inevent.service.abstractions.SimpleEntityEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class QuizService {

    private EventBus bus;
    private Calls calls;

    /**
     * Public, unlike the private interface in QuestionService. Paths are relative to the base URL
     * of the Retrofit instance from NetworkHelper.
     */
    public interface Calls {

        @POST("?action=quiz.respond")
        Call<JsonResponse> respondQuiz(@Query("tokenID") String tokenID,
                                       @Query("quizID") Integer quizID,
                                       @Query("quizOptionID") Integer quizOptionID);

        @GET("?action=quiz.get")
        Call<JsonResponse> getQuiz(@Query("tokenID") String tokenID, @Query("quizID") Integer quizID);

        @GET("?action=quiz.find")
        Call<List<Quiz>> getQuizzes(@Query("tokenID") String tokenID, @Query("activityID") Integer activityID);

    }

    public QuizService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(QuizService.Calls.class);
    }


    /**
     * The user is optional, and a null user still leads to a request. A reply with any status, 401
     * included, becomes a GotQuizEvent.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetQuiz(GetQuizEvent quizEvent){
        String tokenID = "";
        if(quizEvent.user != null){
            tokenID = quizEvent.user.getTokenID();
        }
        // Retrofit leaves a null quizId out of the URL instead of failing.
        calls.getQuiz(tokenID, quizEvent.quizId)
                .enqueue(new retrofit2.Callback<JsonResponse>() {
                    @Override
                    public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                        bus.post(new GotQuizEvent(response));
                    }

                    @Override
                    public void onFailure(Call<JsonResponse> call, Throwable t) {
                        // Passes the Throwable on, so subscribers can tell a network error from a
                        // parse error.
                        bus.post(new GetQuizErrorEvent(t));
                    }
                });
    }

    /**
     * Perform the quiz responses.
     *
     * @param respondQuizEvent The event used to launch the response for a quiz.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRespondQuiz(final RespondQuizEvent respondQuizEvent) {
        // The user may be null, but quiz may not, since getQuizID() is called on it below.
        String tokenID = "";
        if(respondQuizEvent.user != null){
            tokenID = respondQuizEvent.user.getTokenID();
        }
        calls.respondQuiz(tokenID, respondQuizEvent.quiz.getQuizID(), respondQuizEvent.quizOptionID)
                .enqueue(new retrofit2.Callback<JsonResponse>() {
                    @Override
                    public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                        // Echoes the answered Quiz, so a subscriber knows which quiz the reply
                        // belongs to.
                        bus.post(new QuizService.RespondedQuizEvent(response, respondQuizEvent.quiz));
                    }

                    @Override
                    public void onFailure(Call<JsonResponse> call, Throwable t) {
                        bus.post(new RespondQuizErrorEvent(t));
                    }
                });
    }


    /**
     * The reply is deserialized straight into a list of Quiz. It is wrapped in GotQuizzesEvent
     * as-is, with no status check.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetQuizzes(GetQuizzesEvent quizEvent) {
        String tokenID = "";
        if(quizEvent.user != null){
            tokenID = quizEvent.user.getTokenID();
        }
        calls.getQuizzes(tokenID, quizEvent.activityId)
                .enqueue(new retrofit2.Callback<List<Quiz>>() {
                    @Override
                    public void onResponse(Call<List<Quiz>> call, Response<List<Quiz>> response) {
                        bus.post(new GotQuizzesEvent(response));
                    }

                    @Override
                    public void onFailure(Call<List<Quiz>> call, Throwable t) {
                        bus.post(new GetQuizzesErrorEvent(t));
                    }
                });
    }

    /**
     * activityId is boxed, so a null value simply drops the activityID parameter from the request.
     */
    public static class GetQuizzesEvent{
        public final Person user;
        public final Integer activityId;

        public GetQuizzesEvent(Person user, Integer activityId) {
            this.user = user;
            this.activityId = activityId;
        }
    }

    /**
     * response.body() is null when the status is not 2xx, so check isSuccessful() before reading
     * it.
     */
    public static class GotQuizzesEvent{

        public final Response<List<Quiz>> response;

        public GotQuizzesEvent(Response<List<Quiz>> response) {
            this.response = response;
        }
    }

    public static class GetQuizzesErrorEvent extends ErrorEvent{

        public GetQuizzesErrorEvent(Throwable throwable) {
            super(throwable);
        }
    }

    public static class GetQuizEvent{
        public final Person user;
        public final Integer quizId;

        public GetQuizEvent(Person user, Integer quizId) {
            this.user = user;
            this.quizId = quizId;
        }
    }

    /**
     * Hands the raw response to SimpleEntityEvent, which stores it for subscribers.
     */
    public static class GotQuizEvent extends SimpleEntityEvent<JsonResponse> {
        public GotQuizEvent(Response<JsonResponse> response) {
            super(response);
        }
    }

    public static class GetQuizErrorEvent extends ErrorEvent{
        public GetQuizErrorEvent(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * The event used to launch the response for a quiz.
     */
    public static class RespondQuizEvent {

        public final Quiz quiz;
        public final Integer quizOptionID;
        public final Person user;

        public RespondQuizEvent(Person user, Quiz quiz, Integer quizOptionID) {
            this.user = user;
            this.quiz = quiz;
            this.quizOptionID = quizOptionID;
        }

    }

    /**
     * This represents the response corresponding to {@link QuizService.RespondQuizEvent}.
     */
    public static class RespondedQuizEvent extends SimpleEntityEvent<JsonResponse>{

        /**
         * The same Quiz instance that came in with RespondQuizEvent.
         */
        public final Quiz respondedQuiz;

        public RespondedQuizEvent(Response<JsonResponse> response, Quiz respondedQuiz) {
            super(response);
            this.respondedQuiz = respondedQuiz;
        }

    }

    public static class RespondQuizErrorEvent extends ErrorEvent{
        public RespondQuizErrorEvent(Throwable throwable) {
            super(throwable);
        }
    }
}
