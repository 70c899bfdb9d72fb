/*
 * Looks up the advertisement for an event: an AdFindEvent arriving on the bus starts an
 * asynchronous ad.find request with that event's ID, and the raw Retrofit response is posted back
 * on the same bus as an AdFoundEvent.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class AdvertisementService {

    private EventBus bus;
    private Calls calls;

    public AdvertisementService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEvent(AdFindEvent ev){
        // Runs on an EventBus background thread, and the numeric event ID is sent as a string
        // query parameter. Every HTTP status, errors included, is forwarded unchanged, so
        // AdFoundEvent subscribers must check the code and body themselves.
        calls.find(String.valueOf(ev.event.getEventID())).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                bus.post(new AdFoundEvent(response));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    public static class AdFoundEvent{
        public Response<JsonObject> response = null;

        public AdFoundEvent(Response<JsonObject> response){
            this.response = response;
        }
    }

    public static class AdFindEvent{
        Event event = null;

        public AdFindEvent(Event event){
            this.event = event;
        }
    }

    public interface Calls{

        @GET("?action=ad.find")
        Call<JsonObject>
            find(@Query("eventID") String eventID);

    }

}
