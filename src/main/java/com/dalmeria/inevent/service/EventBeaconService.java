/*
 * Fetches an event's beacons that have an action, and binds a beacon action for a token; both are
 * triggered by events on the EventBus. onLoadBeacons posts BeaconsEventLoaded with the parsed list
 * on any HTTP response, or BeaconsErrorEvent with the cause on failure. onRegisterBeacon sends its
 * call and posts nothing in either outcome. Neither handler checks the response status.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.content.Beacon;
import com.dalmeria.inevent.helper.NetworkHelper;

import java.util.List;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class EventBeaconService {

    public Calls calls;
    private EventBus bus;

    public EventBeaconService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    public interface Calls {

        @GET("?action=beacon.event.find&selection=has-action")
        Call<List<Beacon>> getBeacons(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        @GET("?action=beacon.log.bind")
        Call<ResponseBody> register(@Query("tokenID") String tokenID, @Query("beaconActionID") Integer beaconActionID);

    }

    @Subscribe
    public void onLoadBeacons(final LoadBeaconsEvent loadBeaconsEvent) {

        calls
            .getBeacons(loadBeaconsEvent.tokenID, loadBeaconsEvent.eventID)
            .enqueue(new Callback<List<Beacon>>() {

                @Override
                public void onResponse(Call<List<Beacon>> call, Response<List<Beacon>> response) {
                    // With no status check, a non-2xx response makes body() null, and
                    // BeaconsEventLoaded then carries a null list.
                    bus.post(new BeaconsEventLoaded(response.body()));
                }

                @Override
                public void onFailure(Call<List<Beacon>> call, Throwable t) {
                    bus.post(new BeaconsErrorEvent(t));
                }
            });

    }

    @Subscribe
    public void onRegisterBeacon(RegisterBeaconEvent registerBeaconEvent) {

        // Both callbacks are empty, so no event reports whether the bind succeeded.
        calls
            .register(registerBeaconEvent.tokenID, registerBeaconEvent.beaconActionID)
            .enqueue(new Callback<ResponseBody>() {

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                }

            });

    }


    public static class LoadBeaconsEvent {
        public String tokenID = null;
        public Integer eventID = null;

        public LoadBeaconsEvent(String tokenID, Integer eventID) {
            this.tokenID = tokenID;
            this.eventID = eventID;
        }
    }

    public static class RegisterBeaconEvent {
        public String tokenID = null;
        public Integer beaconActionID = null;

        public RegisterBeaconEvent(String tokenID, Integer beaconActionID) {
            this.tokenID = tokenID;
            this.beaconActionID = beaconActionID;
        }
    }

    public static class BeaconsEventLoaded {
        /**
         * Holds the beacon list despite the field's name; it is null when the server answers with
         * a non-2xx status.
         */
        public List<Beacon> jsonResponse = null;

        public BeaconsEventLoaded(List<Beacon> jsonResponse) {
            this.jsonResponse = jsonResponse;
        }
    }

    public static class BeaconsErrorEvent {
        public Throwable throwable = null;

        public BeaconsErrorEvent(Throwable throwable) {
            this.throwable = throwable;
        }
    }
}
