/*
 * Turns check-in, check-out and attendance-stats requests posted on an EventBus into Retrofit GET
 * calls and posts the results back on the same bus. Each @Subscribe handler reads its request
 * event, enqueues the matching Calls method, and in the callback posts a result event. The four
 * check-in/out handlers also post a request success or failure event carrying the request's
 * iterator and target pending request. Those four request classes extend OfflineRequest and
 * convert to and from a JsonObject with matching keys. The constructor does not register this
 * object, so its handlers run only after it is passed to bus.register.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class CheckInOutService {

    /**
     * Retrofit proxy built once in the constructor from NetworkHelper's Retrofit instance; every
     * handler sends its request through it.
     */
    private Calls calls;
    /**
     * Bus that every result, unauthorized and request-status event is posted on.
     */
    private EventBus bus;

    public CheckInOutService(EventBus bus, Context context) {
        this.bus = bus;

        this.calls = NetworkHelper
                .getRetrofit(context)
                .create(Calls.class);
    }

    public interface Calls {

        @GET("?action=checklog.checkIn")
        Call<JsonResponse> checkInAtEvent(@Query("tokenID") String tokenID,
                                     @Query("eventID") Integer eventID,
                                     @Query("code") Integer code,
                                     @Query("date") String date);

        @GET("?action=checklog.checkOut")
        Call<JsonResponse> checkOutAtEvent(@Query("tokenID") String tokenID,
                                      @Query("eventID") Integer eventID,
                                      @Query("code") Integer code,
                                      @Query("date") String date);

        @GET("?action=checklog.checkIn")
        Call<JsonResponse> checkInAtActivity(@Query("tokenID") String tokenID,
                                     @Query("eventID") Integer eventID,
                                     @Query("activityID") Integer activityID,
                                     @Query("code") Integer code,
                                     @Query("date") String date);

        @GET("?action=checklog.checkOut")
        Call<JsonResponse> checkOutAtActivity(@Query("tokenID") String tokenID,
                                      @Query("eventID") Integer eventID,
                                      @Query("activityID") Integer activityID,
                                      @Query("code") Integer code,
                                      @Query("date") String date);

        /**
         * Full stats for an event; stats2 and stats3 send the same action with tiny=1 added, and
         * stats3 narrows it to one activity.
         */
        @GET("?action=checklog.stats")
        Call<JsonResponse> stats(@Query("tokenID") String tokenID,
                                      @Query("eventID") Integer eventID);

        @GET("?action=checklog.stats&tiny=1")
        Call<JsonResponse> stats2(@Query("tokenID") String tokenID,
                                 @Query("eventID") Integer eventID);

        @GET("?action=checklog.stats&tiny=1")
        Call<JsonResponse> stats3(@Query("tokenID") String tokenID,
                                  @Query("eventID") Integer eventID,
                                  @Query("activityID") Integer activityID);

    }

    /**
     * Sends a check-in for the whole event. The callback posts any unauthorized event first, then
     * the result, then the request status, so subscribers receive them in that order.
     */
    @Subscribe
    public void onCheckInAtEvent(final CheckInAtEventEvent checkInAtEventEvent) {
        calls
            .checkInAtEvent(checkInAtEventEvent.tokenID, checkInAtEventEvent.eventID, checkInAtEventEvent.code, checkInAtEventEvent.date)
            .enqueue(new Callback<JsonResponse>() {
                @Override
                public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                    // There is no return here, so a 401 still falls through to the result and
                    // request-success posts below.
                    if (response.code() == 401) {
                        bus.post(new InEvent.UnauthorizedEvent());
                    }
                    // Retrofit returns a null body for any non-2xx code, so a
                    // CheckInOutSuccessEvent with a null jsonResponse can come from an HTTP error
                    // as well as from a network failure.
                    bus.post(new CheckInOutSuccessEvent(response.body()));
                    // Posted for every HTTP response, whatever its status code; only onFailure
                    // reports the request as failed.
                    bus.post(new ApplicationSubscribers.OnRequestSuccessEvent(
                            checkInAtEventEvent.getIterator(), checkInAtEventEvent.getTargetPendingRequest()
                    ));
                }

                @Override
                public void onFailure(Call<JsonResponse> call, Throwable t) {
                    // A null payload means subscribers of CheckInOutSuccessEvent are also told
                    // when the network call fails.
                    bus.post(new CheckInOutSuccessEvent(null));
                    // Sends the request as JSON text together with its runtime class name; the
                    // text holds the keys that fromJson reads back, and the class name identifies
                    // which request type wrote them.
                    bus.post(new ApplicationSubscribers.OnRequestFailedEvent(
                            checkInAtEventEvent.toJson().toString(), checkInAtEventEvent.getClass().getName(),
                            checkInAtEventEvent.getIterator(), checkInAtEventEvent.getTargetPendingRequest()
                    ));
                }
            });
    }

    /**
     * Same flow and posting order as onCheckInAtEvent, sending the checkOut action instead.
     */
    @Subscribe
    public void onCheckOutAtEvent(final CheckOutAtEventEvent checkOutAtEventEvent) {
        calls
                .checkOutAtEvent(checkOutAtEventEvent.tokenID, checkOutAtEventEvent.eventID, checkOutAtEventEvent.code, checkOutAtEventEvent.date)
                .enqueue(new Callback<JsonResponse>() {
                    @Override
                    public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                        if (response.code() == 401) {
                            bus.post(new InEvent.UnauthorizedEvent());
                        }
                        bus.post(new CheckInOutSuccessEvent(response.body()));
                        bus.post(new ApplicationSubscribers.OnRequestSuccessEvent(
                                checkOutAtEventEvent.getIterator(), checkOutAtEventEvent.getTargetPendingRequest()
                        ));
                    }

                    @Override
                    public void onFailure(Call<JsonResponse> call, Throwable t) {
                        bus.post(new CheckInOutSuccessEvent(null));
                        bus.post(new ApplicationSubscribers.OnRequestFailedEvent(
                                checkOutAtEventEvent.toJson().toString(), checkOutAtEventEvent.getClass().getName(),
                                checkOutAtEventEvent.getIterator(), checkOutAtEventEvent.getTargetPendingRequest()
                        ));
                    }
                });
    }

    /**
     * Same flow as onCheckInAtEvent for a single activity: the request's lectureID field is sent
     * as the activityID query parameter.
     */
    @Subscribe
    public void onCheckInAtActivity(final CheckInAtActivityEvent checkInAtActivityEvent) {
        calls
                .checkInAtActivity(checkInAtActivityEvent.tokenID, checkInAtActivityEvent.eventID, checkInAtActivityEvent.lectureID, checkInAtActivityEvent.code, checkInAtActivityEvent.date)
                .enqueue(new Callback<JsonResponse>() {
                    @Override
                    public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                        if (response.code() == 401) {
                            bus.post(new InEvent.UnauthorizedEvent());
                        }
                        bus.post(new CheckInOutSuccessEvent(response.body()));
                        bus.post(new ApplicationSubscribers.OnRequestSuccessEvent(
                                checkInAtActivityEvent.getIterator(), checkInAtActivityEvent.getTargetPendingRequest()
                        ));
                    }

                    @Override
                    public void onFailure(Call<JsonResponse> call, Throwable t) {
                        bus.post(new CheckInOutSuccessEvent(null));
                        bus.post(new ApplicationSubscribers.OnRequestFailedEvent(
                                checkInAtActivityEvent.toJson().toString(), checkInAtActivityEvent.getClass().getName(),
                                checkInAtActivityEvent.getIterator(), checkInAtActivityEvent.getTargetPendingRequest()
                        ));
                    }
                });
    }

    /**
     * Check-out counterpart of onCheckInAtActivity, again sending lectureID as activityID.
     */
    @Subscribe
    public void onCheckOutAtActivity(final CheckOutAtActivityEvent checkOutAtActivityEvent) {
        calls
                .checkOutAtActivity(checkOutAtActivityEvent.tokenID, checkOutAtActivityEvent.eventID, checkOutAtActivityEvent.lectureID, checkOutAtActivityEvent.code, checkOutAtActivityEvent.date)
                .enqueue(new Callback<JsonResponse>() {
                    @Override
                    public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                        if (response.code() == 401) {
                            bus.post(new InEvent.UnauthorizedEvent());
                        }
                        bus.post(new CheckInOutSuccessEvent(response.body()));
                        bus.post(new ApplicationSubscribers.OnRequestSuccessEvent(
                                checkOutAtActivityEvent.getIterator(), checkOutAtActivityEvent.getTargetPendingRequest()
                        ));
                    }

                    @Override
                    public void onFailure(Call<JsonResponse> call, Throwable t) {
                        bus.post(new CheckInOutSuccessEvent(null));
                        bus.post(new ApplicationSubscribers.OnRequestFailedEvent(
                                checkOutAtActivityEvent.toJson().toString(), checkOutAtActivityEvent.getClass().getName(),
                                checkOutAtActivityEvent.getIterator(), checkOutAtActivityEvent.getTargetPendingRequest()
                        ));
                    }
                });
    }

    /**
     * Loads full stats for an event. Any HTTP response posts LoadedStatsEvent, with a null body on
     * non-2xx codes, and a network failure posts LoadedStatsErrorEvent. No request-status events
     * are posted here.
     */
    @Subscribe
    public void statsForEvent(StatsEvent statsEvent) {
        this.calls
                .stats(statsEvent.tokenID, statsEvent.eventID)
                .enqueue(new Callback<JsonResponse>() {
                    @Override
                    public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                        if (response.code() == 401) {
                            bus.post(new InEvent.UnauthorizedEvent());
                        }
                        bus.post(new LoadedStatsEvent(response.body()));
                    }

                    @Override
                    public void onFailure(Call<JsonResponse> call, Throwable t) {
                        bus.post(new LoadedStatsErrorEvent());
                    }
                });
    }

    /**
     * Loads the tiny stats variant, for one activity when a lectureID is given, and posts the body
     * as CheckInOutStatsEvent.
     */
    @Subscribe
    public void statsForEvent2(LoadCheckInOutStats loadCheckInOutStats) {
        Call<JsonResponse> call;
        // Example: new LoadCheckInOutStats("t", 5) leaves lectureID null and calls stats2 with
        // tokenID=t and eventID=5; new LoadCheckInOutStats("t", 5, 9) calls stats3, which adds
        // activityID=9.
        if (loadCheckInOutStats.lectureID != null) {
            call = this.calls
                    .stats3(loadCheckInOutStats.tokenID, loadCheckInOutStats.eventID, loadCheckInOutStats.lectureID);
        } else {
            call = this.calls
                    .stats2(loadCheckInOutStats.tokenID, loadCheckInOutStats.eventID);

        }
        call.enqueue(new Callback<JsonResponse>() {
                    @Override
                    public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                        if (response.code() == 401) {
                            bus.post(new InEvent.UnauthorizedEvent());
                        }
                        bus.post(new CheckInOutStatsEvent(response.body()));
                    }

                    @Override
                    public void onFailure(Call<JsonResponse> call, Throwable t) {
                        // Failure posts the same LoadedStatsErrorEvent as statsForEvent, so one
                        // error subscriber covers both stats requests but cannot tell which one
                        // failed.
                        bus.post(new LoadedStatsErrorEvent());
                    }
                });
    }

    /**
     * Request for the tiny stats; the two-argument constructor leaves lectureID null, which
     * selects the event-wide call.
     */
    public static class LoadCheckInOutStats {
        public String tokenID = null;
        public Integer eventID = null;
        public Integer lectureID = null;

        public LoadCheckInOutStats(String tokenID, Integer eventID) {
            this.tokenID = tokenID;
            this.eventID = eventID;
        }

        public LoadCheckInOutStats(String tokenID, Integer eventID, Integer lectureID) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.lectureID = lectureID;
        }
    }

    public static class StatsEvent {
        public String tokenID = null;
        public Integer eventID = null;

        public StatsEvent(String tokenID, Integer eventID) {
            this.tokenID = tokenID;
            this.eventID = eventID;
        }
    }

    /**
     * Result of all four check-in/out handlers; jsonResponse is null on network failure and on
     * non-2xx responses.
     */
    public static class CheckInOutSuccessEvent {
        public JsonResponse jsonResponse = null;

        public CheckInOutSuccessEvent(JsonResponse jsonResponse) {
            this.jsonResponse = jsonResponse;
        }
    }

    public static class CheckInOutStatsEvent {
        public JsonResponse jsonResponse = null;

        public CheckInOutStatsEvent(JsonResponse jsonResponse) {
            this.jsonResponse = jsonResponse;
        }
    }

    /**
     * Result of statsForEvent, a separate type from CheckInOutStatsEvent so that full-stats and
     * tiny-stats subscribers each receive only their own results.
     */
    public static class LoadedStatsEvent {
        public JsonResponse jsonResponse = null;

        public LoadedStatsEvent(JsonResponse jsonResponse) {
            this.jsonResponse = jsonResponse;
        }
    }

    /**
     * Check-in request for a whole event, which can be turned into JSON and back through the
     * OfflineRequest methods. The no-argument constructor leaves every field null.
     */
    public static class CheckInAtEventEvent extends OfflineRequest {

        public String tokenID = null;
        public Integer eventID = null;
        public Integer code = null;
        public String date = null;

        public CheckInAtEventEvent() {
        }

        public CheckInAtEventEvent(String tokenID, Integer eventID, Integer code, String date) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.code = code;
            this.date = date;
        }

        @Override
        public JsonObject toJson() {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("tokenID", this.tokenID);
            // addProperty stores a null Integer or String as JSON null, so an unset field still
            // appears under its key.
            jsonObject.addProperty("eventID", this.eventID);
            jsonObject.addProperty("code", this.code);
            jsonObject.addProperty("date", this.date);
            return jsonObject;
        }

        /**
         * Builds a new instance from the four keys that toJson writes and leaves this one
         * unchanged. A missing key makes get return null and causes a NullPointerException, and a
         * JSON null value makes getAsInt or getAsString throw UnsupportedOperationException. Every
         * field must therefore be set before toJson for the round trip to work.
         */
        @Override
        public CheckInAtEventEvent fromJson(JsonObject jsonObject) {
            return new CheckInAtEventEvent(
                    jsonObject.get("tokenID").getAsString(),
                    jsonObject.get("eventID").getAsInt(),
                    jsonObject.get("code").getAsInt(),
                    jsonObject.get("date").getAsString()
            );
        }
    }

    /**
     * Check-out twin of CheckInAtEventEvent, with the same four keys and the same JSON round-trip
     * rules.
     */
    public static class CheckOutAtEventEvent extends OfflineRequest {

        public String tokenID = null;
        public Integer eventID = null;
        public Integer code = null;
        public String date = null;

        public CheckOutAtEventEvent() {
        }

        public CheckOutAtEventEvent(String tokenID, Integer eventID, Integer code, String date) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.code = code;
            this.date = date;
        }

        @Override
        public JsonObject toJson() {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("tokenID", this.tokenID);
            jsonObject.addProperty("eventID", this.eventID);
            jsonObject.addProperty("code", this.code);
            jsonObject.addProperty("date", this.date);
            return jsonObject;
        }

        @Override
        public CheckOutAtEventEvent fromJson(JsonObject jsonObject) {
            return new CheckOutAtEventEvent(
                    jsonObject.get("tokenID").getAsString(),
                    jsonObject.get("eventID").getAsInt(),
                    jsonObject.get("code").getAsInt(),
                    jsonObject.get("date").getAsString()
            );
        }
    }

    /**
     * Activity check-in request; lectureID is sent as the activityID query parameter but stored
     * under the lectureID key in JSON.
     */
    public static class CheckInAtActivityEvent extends OfflineRequest {

        public String tokenID = null;
        public Integer eventID = null;
        public Integer lectureID = null;
        public Integer code = null;
        public String date = null;

        public CheckInAtActivityEvent() {
        }

        public CheckInAtActivityEvent(String tokenID, Integer eventID, Integer lectureID, Integer code, String date) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.lectureID = lectureID;
            this.code = code;
            this.date = date;
        }

        @Override
        public JsonObject toJson() {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("tokenID", this.tokenID);
            jsonObject.addProperty("eventID", this.eventID);
            jsonObject.addProperty("lectureID", this.lectureID);
            jsonObject.addProperty("code", this.code);
            jsonObject.addProperty("date", this.date);
            return jsonObject;
        }

        /**
         * Same rules as CheckInAtEventEvent.fromJson, with lectureID as a fifth required key.
         */
        @Override
        public CheckInAtActivityEvent fromJson(JsonObject jsonObject) {
            return new CheckInAtActivityEvent(
                    jsonObject.get("tokenID").getAsString(),
                    jsonObject.get("eventID").getAsInt(),
                    jsonObject.get("lectureID").getAsInt(),
                    jsonObject.get("code").getAsInt(),
                    jsonObject.get("date").getAsString()
            );
        }
    }

    /**
     * Activity check-out twin of CheckInAtActivityEvent, with the same five keys and the same
     * round-trip rules.
     */
    public static class CheckOutAtActivityEvent extends OfflineRequest {

        public String tokenID = null;
        public Integer eventID = null;
        public Integer lectureID = null;
        public Integer code = null;
        public String date = null;

        public CheckOutAtActivityEvent() {
        }

        public CheckOutAtActivityEvent(String tokenID, Integer eventID, Integer lectureID, Integer code, String date) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.lectureID = lectureID;
            this.code = code;
            this.date = date;
        }

        @Override
        public JsonObject toJson() {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("tokenID", this.tokenID);
            jsonObject.addProperty("eventID", this.eventID);
            jsonObject.addProperty("lectureID", this.lectureID);
            jsonObject.addProperty("code", this.code);
            jsonObject.addProperty("date", this.date);
            return jsonObject;
        }

        @Override
        public CheckOutAtActivityEvent fromJson(JsonObject jsonObject) {
            return new CheckOutAtActivityEvent(
                    jsonObject.get("tokenID").getAsString(),
                    jsonObject.get("eventID").getAsInt(),
                    jsonObject.get("lectureID").getAsInt(),
                    jsonObject.get("code").getAsInt(),
                    jsonObject.get("date").getAsString()
            );
        }
    }

    /**
     * Posted by both statsForEvent and statsForEvent2 when the call fails before any HTTP response
     * arrives; it carries no cause.
     */
    public static class LoadedStatsErrorEvent {
        public LoadedStatsErrorEvent() {
        }
    }

}
