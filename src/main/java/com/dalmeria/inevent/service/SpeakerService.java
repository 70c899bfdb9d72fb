/*
 * Fetches speakers from the remote API when asked over the event bus and answers with result
 * events on the same bus. A caller posts LoadSpeakerListEvent or LoadSpeakerEvent, and the
 * matching handler builds a Retrofit call from Calls, enqueues it, and posts SpeakerListEvent or
 * SpeakerEvent carrying the raw Response. An HTTP 401 also posts InEvent.UnauthorizedEvent just
 * before the result event. The service instance has to be registered on the bus for its handlers
 * to run.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.helper.NetworkHelper;

import java.net.HttpURLConnection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class SpeakerService {
    /**
     * Shared bus: requests arrive on it and every result is posted back to it.
     */
    private EventBus bus;
    private Calls calls;
    private Speaker speaker;

    public SpeakerService(EventBus bus, Context context) {
        // The relative "?action=" paths in Calls resolve against the base URL of the Retrofit
        // instance that NetworkHelper returns.
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);

        this.bus = bus;
        // A new Speaker is registered as a bus subscriber as soon as the service is built, so it
        // receives bus events from then on.
        this.speaker = new Speaker();
        this.bus.register(this.speaker);
    }

    /**
     * Runs on an EventBus background thread, so the poster is never blocked, and Retrofit then
     * runs the request itself asynchronously.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadSpeakerList(final LoadSpeakerListEvent event) {
        Call<List<Speaker>> call = null;

        // An event-wide lookup wins if both fields are set, but each LoadSpeakerListEvent
        // constructor sets only one of them.
        if (event.event != null)
            call = calls.find(event.tokenID, event.event.getEventID());
        else if (event.lecture != null)
            call = calls.findForLecture(event.tokenID, event.lecture.getActivityID());

        // With neither an event nor a lecture given, call stays null and nothing is requested or
        // posted.
        if (call != null) {
            call.enqueue(new Callback<List<Speaker>>() {
                @Override
                public void onResponse(Call<List<Speaker>> call, Response<List<Speaker>> response) {
                    // A 401 still falls through to the result post below, so listeners get both
                    // the unauthorized signal and the failed response.
                    if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED)
                        bus.post(new InEvent.UnauthorizedEvent());

                    // Carries the requesting Event, which is null when the list was asked for by
                    // lecture.
                    bus.post(new SpeakerListEvent(response, event.event));
                }

                @Override
                public void onFailure(Call<List<Speaker>> call, Throwable t) {
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadSpeaker(final LoadSpeakerEvent event) {
        // event.speaker must be non-null, and only its ID is sent along with the token.
        calls.get(event.tokenID, event.speaker.getSpeakerID()).enqueue(new Callback<Speaker>() {
            @Override
            public void onResponse(Call<Speaker> call, Response<Speaker> response) {
                if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED)
                    bus.post(new InEvent.UnauthorizedEvent());

                bus.post(new SpeakerEvent(response));
            }

            @Override
            public void onFailure(Call<Speaker> call, Throwable t) {
            }
        });
    }

    /**
     * Each endpoint is a GET with every parameter in the query string, for example
     * ?action=speaker.get&tokenID=abc&speakerID=7.
     */
    public interface Calls {
        @GET("?action=speaker.find")
        Call<List<Speaker>> find(
                @Query("tokenID") String tokenID,
                @Query("eventID") Integer eventID
        );

        @GET("?action=activity.speaker.find")
        Call<List<Speaker>> findForLecture(
                @Query("tokenID") String token,
                @Query("activityID") Integer activityID
        );

        @GET("?action=speaker.get")
        Call<Speaker> get(
                @Query("tokenID") String tokenID,
                @Query("speakerID") Integer speakerID
        );
    }

    /**
     * Reply to a list request: the raw Retrofit response, whose body is null for error codes, plus
     * the Event that was asked for.
     */
    public static class SpeakerListEvent {
        public Response<List<Speaker>> response = null;

        public Event event = null;

        public SpeakerListEvent(Response<List<Speaker>> response, Event event) {
            this.response = response;
            this.event = event;
        }
    }

    public static class SpeakerEvent {
        public Response<Speaker> response = null;

        public SpeakerEvent(Response<Speaker> response) {
            this.response = response;
        }
    }

    /**
     * A speaker-list request scoped either to a whole event or to one lecture, depending on which
     * constructor is used.
     */
    public static class LoadSpeakerListEvent {
        public String tokenID = null;

        public Event event = null;

        public Lecture lecture = null;

        public LoadSpeakerListEvent(String tokenID, Event event) {
            this.tokenID = tokenID;
            this.event = event;
        }

        public LoadSpeakerListEvent(String tokenID, Lecture lecture) {
            this.tokenID = tokenID;
            this.lecture = lecture;
        }
    }

    public static class LoadSpeakerEvent {
        public String tokenID = null;
        public Speaker speaker = null;

        public LoadSpeakerEvent(String tokenID, Speaker speaker) {
            this.tokenID = tokenID;
            this.speaker = speaker;
        }
    }

    /**
     * Holds a speaker-list response together with its Event and an Android Context.
     */
    public static class SaveSpeakerListEvent {
        public Response<List<Speaker>> response = null;
        public Event event = null;
        public Context context = null;

        public SaveSpeakerListEvent(
                Response<List<Speaker>> response,
                Event event,
                Context context
        ) {
            this.response = response;
            this.event = event;
            this.context = context;
        }
    }
}
