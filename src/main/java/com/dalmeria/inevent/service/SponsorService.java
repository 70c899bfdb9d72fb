/*
 * Handles sponsor and lead requests posted on the event bus: loading a sponsor list or a single
 * sponsor, adding a lead from a code, and grading a lead. Each handler runs on a background
 * EventBus thread, enqueues a Retrofit call from Calls and answers with its own event types on the
 * same bus. A 401 reply also posts InEvent.UnauthorizedEvent. Adding a lead is an OfflineRequest,
 * so its outcome goes out as ApplicationSubscribers events, and the failure event carries the
 * request as JSON plus its class name.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Sponsor;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class SponsorService {
    private EventBus bus;
    private Calls calls;

    public SponsorService(EventBus bus, Context context) {
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);

        this.bus = bus;
    }

    /**
     * Only a transport failure counts as failed here, and any HTTP reply, including 401 or a
     * server error, is reported as OnRequestSuccessEvent.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onAddLead(final AddLeadEvent ev) {
        calls.addLead(ev.tokenID, ev.eventID, ev.qrCode, ev.source, ev.grade)
                .enqueue(new Callback<JsonResponse>() {
                    @Override
                    public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED)
                            bus.post(new InEvent.UnauthorizedEvent());

                        // Echoes the request's iterator and target pending request back unchanged.
                        bus.post(new ApplicationSubscribers.OnRequestSuccessEvent(
                                ev.getIterator(),
                                ev.getTargetPendingRequest()
                        ));
                    }

                    @Override
                    public void onFailure(Call<JsonResponse> call, Throwable t) {
                        // Serializes the request with toJson and names its concrete class,
                        // AddLeadEvent, along with the same iterator and pending-request values.
                        bus.post(new ApplicationSubscribers.OnRequestFailedEvent(
                                ev.toJson().toString(),
                                ev.getClass().getName(),
                                ev.getIterator(),
                                ev.getTargetPendingRequest()
                        ));
                    }
                });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadSponsorList(final LoadSponsorListEvent ev) {
        // ev.event must be non-null, and the list comes back as untyped JsonResponse items rather
        // than Sponsor objects.
        calls.find(ev.tokenID, ev.event.getEventID()).enqueue(new Callback<List<JsonResponse>>() {
            @Override
            public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED)
                    bus.post(new InEvent.UnauthorizedEvent());

                bus.post(new SponsorListEvent(response, ev.event));
            }

            @Override
            public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                // Transport failures post an empty SponsorErrorEvent, while HTTP error codes
                // arrive as a SponsorListEvent holding the failing response.
                bus.post(new SponsorErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadSponsor(final LoadSponsorEvent ev) {
        // ev.sponsor must be non-null, and only its ID is sent.
        calls.get(ev.tokenID, ev.sponsor.getSponsorID()).enqueue(new Callback<Sponsor>() {
            @Override
            public void onResponse(Call<Sponsor> call, Response<Sponsor> response) {
                if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED)
                    bus.post(new InEvent.UnauthorizedEvent());

                bus.post(new SponsorEvent(response));
            }

            @Override
            public void onFailure(Call<Sponsor> call, Throwable t) {
                bus.post(new SponsorErrorEvent());
            }
        });
    }

    /**
     * A 401 here posts UnauthorizedEvent and QualifyLeadEventError, and LeadQualifiedEvent is
     * posted only for other responses.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onQualifyLead(final QualifyLeadEvent ev) {
        // The token comes from the acting user and the person ID from the lead, and key is always
        // "grade" from QualifyLeadEvent.
        calls.qualifyLead(
                ev.user.getTokenID(),
                ev.event.getEventID(),
                ev.lead.getPersonID(),
                ev.key,
                ev.value
        ).enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    bus.post(new InEvent.UnauthorizedEvent());
                    bus.post(new QualifyLeadEventError());
                } else
                    bus.post(new LeadQualifiedEvent());
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                bus.post(new QualifyLeadEventError());
            }
        });
    }

    /**
     * qualifyLead and addLead are form-encoded POSTs that put every parameter in the query string
     * except a single form field, value or grade.
     */
    public interface Calls {
        @GET("?action=sponsor.find")
        Call<List<JsonResponse>> find(
                @Query("tokenID") String tokenID,
                @Query("eventID") Integer eventID
        );

        @GET("?action=sponsor.get")
        Call<Sponsor> get(
                @Query("tokenID") String tokenID,
                @Query("sponsorID") Integer sponsorID
        );

        /**
         * For example, grading lead 42 with 3 sends personID=42 and key=grade in the query and
         * value=3 in the body.
         */
        @FormUrlEncoded
        @POST("?action=person.favorite.operate")
        Call<Person> qualifyLead(
                @Query("tokenID") String tokenID,
                @Query("eventID") Integer eventID,
                @Query("personID") Integer personID,
                @Query("key") String key,
                @Field("value") Integer value
        );

        /**
         * The code query parameter carries AddLeadEvent.qrCode, and only grade goes in the form
         * body.
         */
        @FormUrlEncoded
        @POST("?action=person.favorite.bind")
        Call<JsonResponse> addLead(
                @Query("tokenID") String tokenID,
                @Query("eventID") Integer eventID,
                @Query("code") String qrCode,
                @Query("source") String source,
                @Field("grade") Integer grade
        );
    }

    /**
     * Reply to a list request, where the response body is null when the HTTP code is an error.
     */
    public static class SponsorListEvent {
        public Response<List<JsonResponse>> response = null;
        public Event event = null;

        public SponsorListEvent(Response<List<JsonResponse>> response, Event event) {
            this.response = response;
            this.event = event;
        }
    }

    public static class SponsorEvent {
        public Response<Sponsor> response = null;

        public SponsorEvent(Response<Sponsor> response) {
            this.response = response;
        }
    }

    /**
     * Carries no details, so listeners learn only that a sponsor load failed at the transport
     * level.
     */
    public static class SponsorErrorEvent {
    }

    public static class LeadQualifiedEvent {
        public LeadQualifiedEvent() {
        }
    }

    /**
     * Posted both on a transport failure and on a 401 during grading.
     */
    public static class QualifyLeadEventError {
        public QualifyLeadEventError() {
        }
    }

    public static class LoadSponsorListEvent {
        public String tokenID = null;
        public Event event = null;

        public LoadSponsorListEvent(String tokenID, Event event) {
            this.tokenID = tokenID;
            this.event = event;
        }
    }

    public static class LoadSponsorEvent {
        public String tokenID = null;
        public Sponsor sponsor = null;

        public LoadSponsorEvent(String tokenID, Sponsor sponsor) {
            this.tokenID = tokenID;
            this.sponsor = sponsor;
        }
    }

    /**
     * Immutable request to grade one lead, with key fixed to "grade" rather than taken from the
     * constructor.
     */
    public static class QualifyLeadEvent {
        public final String key = "grade";
        public final Person user;
        public final Person lead;
        public final Event event;
        public final Integer value;

        public QualifyLeadEvent(
                Person user,
                Person lead,
                Event event,
                Integer value
        ) {
            this.user = user;
            this.lead = lead;
            this.event = event;
            this.value = value;
        }
    }

    /**
     * A lead request that can be written out as JSON and rebuilt, and toJson and fromJson use the
     * same five keys.
     */
    public static class AddLeadEvent extends OfflineRequest {
        public String tokenID;
        public Integer eventID;
        public String qrCode;
        public String source;
        public Integer grade;

        /**
         * fromJson never reads this object's fields, so an empty instance made here is enough to
         * call it.
         */
        public AddLeadEvent() {}

        public AddLeadEvent(
                String tokenID,
                Integer eventID,
                String qrCode,
                String source,
                Integer grade
        ) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.qrCode = qrCode;
            this.source = source;
            this.grade = grade;
        }

        @Override
        public JsonObject toJson() {
            // addProperty writes a null field as JSON null, so a round trip through fromJson needs
            // all five fields set.
            JsonObject obj = new JsonObject();
            obj.addProperty("tokenID", this.tokenID);
            obj.addProperty("eventID", this.eventID);
            obj.addProperty("qrCode", this.qrCode);
            obj.addProperty("source", this.source);
            obj.addProperty("grade", this.grade);

            return obj;
        }

        @Override
        public OfflineRequest fromJson(JsonObject json) {
            // Every key must be present and non-null, since a missing key makes get return null
            // and throw NullPointerException here, and a JSON null fails in getAsString or
            // getAsInt.
            return new AddLeadEvent(
                    json.get("tokenID").getAsString(),
                    json.get("eventID").getAsInt(),
                    json.get("qrCode").getAsString(),
                    json.get("source").getAsString(),
                    json.get("grade").getAsInt()
            );
        }
    }
}
