/*
 * Turns feedback command events from an EventBus into REST calls and answers each one with a
 * result event on the same bus. Every @Subscribe handler builds a request through the Retrofit
 * interface Calls, enqueues it, and maps the HTTP status or the failure to one of the nested
 * result events, so callers never get a return value. The bus and the Calls proxy, both set once
 * in the constructor, are the only state the handlers share. The handlers receive commands only
 * after the instance is registered with that bus.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonElement;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * FeedbackService. This service is responsible for communication with InEvent REST
 * API for retrieving feedback from the server.
 *
 */
public class FeedbackService {

    public static final String SELECTION_EVENT = "event";

    public static final String SELECTION_PREQUALIFY = "preQualify";

    public static final String SELECTION_REGISTRATION = "registration";

    /**
     * Retrofit proxy for the Calls interface, created once from the shared Retrofit instance;
     * every request handler goes through it.
     */
    private Calls calls;

    private EventBus bus;

    public FeedbackService(EventBus bus, Context pContext) {
        this.bus = bus;
        Retrofit retrofit = NetworkHelper.getRetrofit(pContext);
        // create() builds an implementation from the Calls annotations, so each Calls method
        // becomes an HTTP request against the base URL configured in that Retrofit.
        calls = retrofit.create(Calls.class);
    }

    // -- Utility subscribe methods to start the appropiate call --

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetFeedback(GetFeedbackEvent getFeedbackEvent) {
        // Runs on a background thread supplied by EventBus for ASYNC mode. The token stays null
        // when the event has no person, and Retrofit drops null @Query values, so the request is
        // then sent without tokenID.
        String tokenID = null;

        if (getFeedbackEvent.person != null) {
            tokenID = getFeedbackEvent.person.getTokenID();
        }

        // activityId is an Integer; a null one is left out of the query in the same way as a null
        // token.
        Call<JsonElement> call = calls.getFeedback(tokenID, getFeedbackEvent.activityId);

        call.enqueue(new Callback<JsonElement>() {

            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                // Status mapping shared by the lookup handlers: 401 goes to the app-wide
                // unauthorized event, only exactly 200 yields the data event, and any other
                // status, e.g. 204 or 500, becomes NoFeedbackAvaibleEvent.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                } else if (response.code() == 200) {
                    // The whole Response is handed on, so subscribers read the body and the status
                    // themselves.
                    bus.post(new GotFeedbackEvent(response));
                } else {
                    // A null selection marks the result as coming from a lookup that has no
                    // selection.
                    bus.post(new NoFeedbackAvaibleEvent(null));
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // Network and conversion failures arrive here instead of in onResponse; the
                // throwable is kept for the subscriber.
                bus.post(new GetFeedbackErrorEvent(t, null));
            }
        });

    }

    /**
     * Same flow as onGetFeedback, but the query is scoped to an event ID plus a selection string.
     * That selection is echoed into the empty and error events, so a subscriber that handles
     * several selections can tell which request they belong to.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetActivityFeedbackBySelectionEvent (GetFeedbackBySelectionEvent getFeedbackBySelectionEvent) {

        String tokenID = null;

        if (getFeedbackBySelectionEvent.person != null) {
            tokenID = getFeedbackBySelectionEvent.person.getTokenID();
        }

        Call<JsonElement> call = calls.getFeedbackBySelection(tokenID, getFeedbackBySelectionEvent.eventId, getFeedbackBySelectionEvent.selection);

        call.enqueue(new Callback<JsonElement>() {

            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                } else if (response.code() == 200) {
                    bus.post(new GotFeedbackBySelectionEvent(response));
                } else {
                    bus.post(new NoFeedbackAvaibleEvent(getFeedbackBySelectionEvent.selection));
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                bus.post(new GetFeedbackErrorEvent(t, getFeedbackBySelectionEvent.selection));
            }
        });

    }

    /**
     * Looks feedback up by meeting ID; token handling and status mapping match onGetFeedback.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetMeetingFeedbackEvent (GetMeetingFeedbackEvent getMeetingFeedbackEvent) {

        String tokenId = null;

        if (getMeetingFeedbackEvent.person != null) {
            tokenId = getMeetingFeedbackEvent.person.getTokenID();
        }

        Call<JsonElement> call = calls.getMeetingFeedback(tokenId, getMeetingFeedbackEvent.meetingId);

        call.enqueue(new Callback<JsonElement>() {

            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                } else if (response.code() == 200) {
                    bus.post(new GotMeetingFeedbackEvent(response));
                } else {
                    bus.post(new NoFeedbackAvaibleEvent(null));
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                bus.post(new GetFeedbackErrorEvent(t, null));
            }
        });

    }

    /**
     * Fetches a single feedback by its ID, with the same token handling and status mapping as the
     * other lookups.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetSingleFeedbackEvent (GetSingleFeedbackEvent getSingleFeedbackEvent) {

        String tokenId = null;

        if (getSingleFeedbackEvent.person != null) {
            tokenId = getSingleFeedbackEvent.person.getTokenID();
        }

        Call<JsonElement> call = calls.getSingleFeedback(tokenId, getSingleFeedbackEvent.feedbackID);

        call.enqueue(new Callback<JsonElement>() {

            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                } else if (response.code() == 200) {
                    bus.post(new GotSingleFeedbackEvent(response));
                } else {
                    bus.post(new NoFeedbackAvaibleEvent(null));
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                bus.post(new GetFeedbackErrorEvent(t, null));
            }
        });

    }

    // -- Events bound to respond to user questions on feedback
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onAnswerFeedback(AnswerFeedbackEvent answerFeedbackEvent) {

        // Sends an answer authenticated by the person's token. Unlike the lookups, the response is
        // not filtered by status.
        String tokenId = null;

        if (answerFeedbackEvent.person != null) {
            tokenId = answerFeedbackEvent.person.getTokenID();
        }

        Call<JsonElement> call = calls.answerFeedback(tokenId, answerFeedbackEvent.content);

        call.enqueue(new Callback<JsonElement>() {

            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                // A 401 posts the unauthorized event and then, because there is no else,
                // AnsweredFeedbackEvent as well. Every other status, success or not, is also
                // posted as AnsweredFeedbackEvent, so subscribers must check the response code.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new AnsweredFeedbackEvent(response));
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // Only a transport or conversion failure reaches this point, and the event carries
                // no cause.
                bus.post(new AnswerFeedbackErrorEvent());
            }
        });

    }

    /**
     * Answers without a token: the event ID, person ID and password identify the sender. The int
     * IDs are boxed into the Integer parameters, so they are never null and are always sent.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onAnswerFeedbackWithPassword(AnswerFeedbackWithPasswordEvent ansEv) {

        Call<JsonElement> call =  calls.answerFeedback(
                ansEv.eventID,
                ansEv.personID,
                ansEv.password,
                ansEv.content);

        call.enqueue(new Callback<JsonElement>() {
            /**
             * Invoked for a received HTTP response; a 401 is reported as an answer error.
             *
             * @param call     call response wrapped
             * @param response HttpResponse
             */
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.code() == 401) {
                    bus.post(new AnswerFeedbackErrorEvent());
                } else {
                    // Any status other than 401, including 500, counts as answered here, so the
                    // subscriber has to inspect the response.
                    bus.post(new AnsweredFeedbackEvent(response));
                }
            }

            /**
             * Invoked when a network exception occurred talking to the server or when an unexpected
             * exception occurred creating the request or processing the response.
             *
             * @param call Call
             * @param t    throwable
             */
            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                bus.post(new AnswerFeedbackErrorEvent());
            }
        });
    }

    // -- Nested events that signal that the current data can be accessed --

    public static class GotFeedbackEvent {
        /**
         * Raw Retrofit response of a 200 reply; the JSON body is not parsed any further here.
         */
        public final Response<JsonElement> response;

        public GotFeedbackEvent(Response<JsonElement> responseBodyResponse) {
            response = responseBodyResponse;
        }
    }

    public static class NoFeedbackAvaibleEvent {
        /**
         * Selection of the lookup that returned no data, or null when the request was not a
         * selection lookup.
         */
        public final String selection;

        public NoFeedbackAvaibleEvent(String pSelection) {
            selection = pSelection;
        }
    }

    public static class GetFeedbackErrorEvent {
        /**
         * Cause of the failed call; selection follows the same rule as in NoFeedbackAvaibleEvent.
         */
        public final Throwable t;
        public final String selection;

        public GetFeedbackErrorEvent(Throwable t, String s) {
            this.t = t;
            selection = s;
        }
    }

    public static class GotFeedbackBySelectionEvent {
        public final Response<JsonElement> response;

        public GotFeedbackBySelectionEvent(Response<JsonElement> responseBodyResponse) {
            response = responseBodyResponse;
        }
    }

    public static class GotSingleFeedbackEvent {
        public final Response<JsonElement> response;

        public GotSingleFeedbackEvent(Response<JsonElement> responseBodyResponse) {
            response = responseBodyResponse;
        }
    }

    public static class GotMeetingFeedbackEvent {
        public final Response<JsonElement> response;

        public GotMeetingFeedbackEvent(Response<JsonElement> responseBodyResponse) {
            response = responseBodyResponse;
        }
    }

    public static class AnsweredFeedbackEvent {
        /**
         * Response of an answer call; it may hold a non-2xx status, since both answer handlers
         * post this event for such replies.
         */
        public Response<JsonElement> response;

        public AnsweredFeedbackEvent(Response<JsonElement> responseBodyResponse) {
            response = responseBodyResponse;
        }
    }

    /**
     * Signals a failed answer without detail; it is posted for transport failures and, on the
     * password path, for a 401.
     */
    public static class AnswerFeedbackErrorEvent {
    }

    // -- Nested events which are used to send commands to the service and subscribed --

    public static class GetFeedbackEvent {
        /**
         * Optional; when it is null, the request is sent without a tokenID.
         */
        public final Person person;
        /**
         * Integer rather than int so it can be null, in which case activityID is left out of the
         * query.
         */
        public final Integer activityId;

        public GetFeedbackEvent(Person p, Integer activityID){
            person = p;
            activityId = activityID;
        }
    }

    public static class GetFeedbackBySelectionEvent {
        public final Person person;
        public final String eventId;
        /**
         * Sent as the selection query parameter and copied into NoFeedbackAvaibleEvent and
         * GetFeedbackErrorEvent.
         */
        public final String selection;

        public GetFeedbackBySelectionEvent(Person pPerson, String pEventId, String pSelection) {
            person = pPerson;
            eventId = pEventId;
            selection = pSelection;
        }
    }

    public static class GetMeetingFeedbackEvent {
        public final Person person;
        public final String meetingId;

        public GetMeetingFeedbackEvent(Person pPerson, String meetingID) {
            person = pPerson;
            meetingId = meetingID;
        }
    }

    public static class GetSingleFeedbackEvent {
        public final Person person;
        public final String feedbackID;

        public GetSingleFeedbackEvent(Person pPerson, String feedbackID) {
            person = pPerson;
            this.feedbackID = feedbackID;
        }
    }

    public static class AnswerFeedbackEvent {
        public final Person person;
        public final String content;

        public AnswerFeedbackEvent(Person pPerson, String pContent) {
            person = pPerson;
            content = pContent;
        }
    }

    public static class AnswerFeedbackWithPasswordEvent {

        public int eventID;
        public int personID;
        public String password;
        public String content;

        public AnswerFeedbackWithPasswordEvent(int eventID, int personID, String password, String content) {
            this.eventID = eventID;
            this.personID = personID;
            this.password = password;
            this.content = content;
        }
    }

    /**
     * REST Api calls for communication with feedback endpoint.
     */
    public interface Calls {

        /**
         * All four lookups share the feedback.find action and differ only in which query
         * parameters they send: activityID, eventID with selection, meetingID or feedbackID.
         */
        @GET("?action=feedback.find")
        Call<JsonElement> getFeedback(@Query("tokenID") String pTokenID, @Query("activityID") Integer pActivityID);

        @GET("?action=feedback.find")
        Call<JsonElement> getFeedbackBySelection(@Query("tokenID") String pTokenID, @Query("eventID") String pEventID, @Query("selection") String pSelection);

        @GET("?action=feedback.find")
        Call<JsonElement> getMeetingFeedback(@Query("tokenID") String pTokenID, @Query("meetingID") String pMeetingID);

        @GET("?action=feedback.find")
        Call<JsonElement> getSingleFeedback(@Query("tokenID") String pTokenID, @Query("feedbackID") String pFeedbackID);

        /**
         * TokenID is passed as query parameter, while the message content is passed in a
         * form-encoded body.
         *
         * @param pTokenID User token
         * @param pContent User message
         * @return Response
         */
        @FormUrlEncoded
        @POST("?action=feedback.respond")
        Call<JsonElement> answerFeedback(@Query("tokenID") String pTokenID, @Field("content") String pContent);

        /**
         * EventID and personID are passed as query parameters, while the password and the message
         * content are passed in a form-encoded body.
         *
         * @param eventID Event id
         * @param personID Person id
         * @param password Password
         * @param pContent User message
         * @return Response
         */
        @FormUrlEncoded
        @POST("?action=feedback.respond")
        Call<JsonElement> answerFeedback(@Query("eventID") Integer eventID,
                                         @Query("personID") Integer personID,
                                         @Field("password") String password,
                                         @Field("content") String pContent);

    }

}
