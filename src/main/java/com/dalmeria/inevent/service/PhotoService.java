/*
 * Serves photo pages for an event. A GetPhotosEvent posted on the EventBus makes onGetPhotos run
 * on a background thread and enqueue a Retrofit call to the photo.find action. Every HTTP reply,
 * whatever its status, comes back as GotPhotosEvent, and a transport or conversion failure comes
 * back as GotPhotosErrorEvent carrying the Throwable.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Photo;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.abstractions.ErrorEvent;
import com.dalmeria.inevent.service.abstractions.ListEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class PhotoService {

    /**
     * person and event are dereferenced in the handler before the request is built, so both must
     * be non-null. A null limit or offset is simply left out of the query by Retrofit.
     */
    public static class GetPhotosEvent {
        public final Person person;
        public final Event event;
        public final Integer limit;
        public final Integer offset;

        public GetPhotosEvent(Person person, Event event, Integer limit, Integer offset) {
            this.person = person;
            this.event = event;
            this.limit = limit;
            this.offset = offset;
        }
    }

    public static class GotPhotosErrorEvent extends ErrorEvent {
        public GotPhotosErrorEvent(Throwable throwable) {
            super(throwable);
        }
    }

    public static class GotPhotosEvent extends ListEvent<Photo> {
        public GotPhotosEvent(Response<List<Photo>> response) {
            super(response);
        }
    }

    public interface Calls {
        @GET("?action=photo.find")
        Call<List<Photo>> getPhotos(
                @Query("tokenID") String tokenID,
                @Query("eventID") Integer eventID,
                @Query("limit") Integer limit,
                @Query("offset") Integer offset
        );
    }

    private EventBus bus;
    private Calls calls;

    public PhotoService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetPhotos(final GetPhotosEvent ev) {
        // No 401 check is made here, unlike the list handlers in the other services; an
        // unauthorized reply arrives only inside GotPhotosEvent, with code 401.
        calls.getPhotos(ev.person.getTokenID(), ev.event.getEventID(), ev.limit, ev.offset).enqueue(new Callback<List<Photo>>() {
            @Override
            public void onResponse(Call<List<Photo>> call, Response<List<Photo>> response) {
                bus.post(new GotPhotosEvent(response));
            }

            @Override
            public void onFailure(Call<List<Photo>> call, Throwable t) {
                bus.post(new GotPhotosErrorEvent(t));
            }
        });
    }

}
