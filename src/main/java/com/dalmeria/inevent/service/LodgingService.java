/*
 * Turns lodging requests posted on a greenrobot EventBus into Retrofit HTTP calls and posts each
 * reply back on the same bus as a result event. A caller posts one of the request events, such as
 * LodgingBindEvent. The matching @Subscribe handler runs on a background thread, builds the call
 * from the Calls interface and enqueues it. When Retrofit answers, onResponse wraps the raw
 * Response in the paired result event, and onFailure posts a field-less LodgingErrorEvent. The bus
 * and the Calls proxy, both set once in the constructor, are the only shared state, and the
 * handlers run only once an instance is registered with the bus.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lodging;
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

public class LodgingService {

    /**
     * Request for a single lodging: tokenID and lodgingID go out as the query parameters of the
     * same names on lodging.get.
     */
    public static class LodgingEvent {
        public String tokenID;
        public Integer lodgingID;

        public LodgingEvent(String tokenID, Integer lodgingID) {
            this.tokenID = tokenID;
            this.lodgingID = lodgingID;
        }
    }

    public static class LodgingEventPerson {
        public String tokenID;
        public Integer eventID;
        public Integer personID;

        public LodgingEventPerson(String tokenID, Integer eventID, Integer personID) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.personID = personID;
        }
    }

    /**
     * Asks for the lodgings of an event. source is not sent to the server; it is copied into
     * LodgingListResultEvent so a receiver can tell whether the reply answers its own request.
     */
    public static class LodgingListEvent {
        public String tokenID;
        public Integer eventID;
        public String source;

        public LodgingListEvent(String tokenID, Integer eventID, String source) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.source = source;
        }
    }

    /**
     * Same shape as LodgingListEvent, but it drives lodging.person.invites, and its source comes
     * back in LodgingInvitesResultEvent.
     */
    public static class LodgingInvitesEvent {
        public String tokenID;
        public Integer eventID;
        public String source;

        public LodgingInvitesEvent(String tokenID, Integer eventID, String source) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.source = source;
        }
    }

    /**
     * The bind, invite-confirm and dismiss requests share one shape: tokenID and lodgingID go to
     * the server, and source only returns in the matching success event.
     */
    public static class LodgingBindEvent {
        public String tokenID;
        public Integer lodgingID;
        public String source;

        public LodgingBindEvent(String tokenID, Integer lodgingID, String source) {
            this.tokenID = tokenID;
            this.lodgingID = lodgingID;
            this.source = source;
        }
    }

    public static class LodgingInviteConfirmEvent {
        public String tokenID;
        public Integer lodgingID;
        public String source;

        public LodgingInviteConfirmEvent(String tokenID, Integer lodgingID, String source) {
            this.tokenID = tokenID;
            this.lodgingID = lodgingID;
            this.source = source;
        }
    }

    public static class LodgingDismissEvent {
        public String tokenID;
        public Integer lodgingID;
        public String source;

        public LodgingDismissEvent(String tokenID, Integer lodgingID, String source) {
            this.tokenID = tokenID;
            this.lodgingID = lodgingID;
            this.source = source;
        }
    }

    /**
     * Asks the server to invite personID for eventID; the reply is parsed as a single Lodging and
     * returned in LodgingInviteSuccessEvent.
     */
    public static class LodgingInviteEvent {
        public String tokenID;
        public Integer eventID;
        public Integer personID;

        public LodgingInviteEvent(String tokenID, Integer eventID, Integer personID) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.personID = personID;
        }
    }

    /**
     * Carries the reply to LodgingEvent and is posted for any HTTP status, so a receiver must
     * check response.isSuccessful() or code() before reading body().
     */
    public static class LodgingResultEvent {
        public Response<JsonResponse> response;

        public LodgingResultEvent(Response<JsonResponse> response) {
            this.response = response;
        }
    }

    public static class LodgingPersonResultEvent {
        public Response<JsonResponse> response;

        public LodgingPersonResultEvent(Response<JsonResponse> response) {
            this.response = response;
        }
    }

    /**
     * This is the only result type in this class whose handler checks for 401. On a 401,
     * InEvent.UnauthorizedEvent is posted first, and this event still follows with the same
     * response.
     */
    public static class LodgingListResultEvent {
        public Response<List<Lodging>> response;
        public String source;

        public LodgingListResultEvent(Response<List<Lodging>> response, String source) {
            this.response = response;
            this.source = source;
        }
    }

    public static class LodgingInvitesResultEvent {
        public Response<List<Lodging>> response;
        public String source;

        public LodgingInvitesResultEvent(Response<List<Lodging>> response, String source) {
            this.response = response;
            this.source = source;
        }
    }

    /**
     * Despite its name, this event is posted for every HTTP response to bind, error statuses
     * included; only a transport or conversion failure yields LodgingErrorEvent instead.
     */
    public static class LodgingBindSuccessEvent {
        public Response<JsonResponse> response;
        public String source;

        public LodgingBindSuccessEvent(Response<JsonResponse> response, String source) {
            this.response = response;
            this.source = source;
        }
    }

    public static class LodgingInviteConfirmSuccessEvent {
        public Response<JsonResponse> response;
        public String source;

        public LodgingInviteConfirmSuccessEvent(Response<JsonResponse> response, String source) {
            this.response = response;
            this.source = source;
        }
    }

    public static class LodgingDismissSuccessEvent {
        public Response<JsonResponse> response;
        public String source;

        public LodgingDismissSuccessEvent(Response<JsonResponse> response, String source) {
            this.response = response;
            this.source = source;
        }
    }

    public static class LodgingInviteSuccessEvent {
        public Response<Lodging> response;

        public LodgingInviteSuccessEvent(Response<Lodging> response) {
            this.response = response;
        }
    }

    /**
     * Posted by every handler in this class when Retrofit calls onFailure, for example on no
     * connection, a timeout or a body that can't be converted. It holds no fields, so it does not
     * say which request failed or why.
     */
    public static class LodgingErrorEvent {
    }

    public interface Calls {
        @GET("?action=lodging.get")
        Call<JsonResponse> getLodging(
                @Query("tokenID") String tokenID,
                @Query("lodgingID") Integer lodgingID
        );

        @GET("?action=lodging.person.get")
        Call<JsonResponse> getLodgingForPerson(
                @Query("tokenID") String tokenID,
                @Query("eventID") Integer eventID,
                @Query("personID") Integer personID
        );

        @GET("?action=lodging.find")
        Call<List<Lodging>> findLodgings(
                @Query("tokenID") String tokenID,
                @Query("eventID") Integer eventID
        );

        @GET("?action=lodging.person.invites")
        Call<List<Lodging>> findInvites(
                @Query("tokenID") String tokenID,
                @Query("eventID") Integer eventID
        );

        @GET("?action=lodging.person.bind")
        Call<JsonResponse> bind(
                @Query("tokenID") String tokenID,
                @Query("lodgingID") Integer lodgingID
        );

        @GET("?action=lodging.person.inviteConfirm")
        Call<JsonResponse> inviteConfirm(
                @Query("tokenID") String tokenID,
                @Query("lodgingID") Integer lodgingID
        );

        @GET("?action=lodging.person.dismiss")
        Call<JsonResponse> dismiss(
                @Query("tokenID") String tokenID,
                @Query("lodgingID") Integer lodgingID
        );

        /**
         * Unlike bind, inviteConfirm and dismiss, this reply is parsed as a Lodging rather than a
         * JsonResponse.
         */
        @GET("?action=lodging.person.invite")
        Call<Lodging> invite(
                @Query("tokenID") String tokenID,
                @Query("eventID") Integer eventID,
                @Query("personID") Integer personID
        );
    }

    private EventBus bus;
    private Calls calls;

    /**
     * Builds the Calls proxy once from the Retrofit instance that NetworkHelper gives for this
     * context; the bus passed in is the one that replies are posted to.
     */
    public LodgingService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    /**
     * ThreadMode.ASYNC makes EventBus call this on a background thread rather than the poster's.
     * enqueue then runs the request asynchronously, so the method returns at once and the reply
     * arrives later in a callback.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLodgingEvent(final LodgingEvent ev) {
        calls.getLodging(ev.tokenID, ev.lodgingID).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                bus.post(new LodgingResultEvent(response));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new LodgingErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLodgingEventPerson(final LodgingEventPerson ev) {
        calls.getLodgingForPerson(ev.tokenID, ev.eventID, ev.personID).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                bus.post(new LodgingPersonResultEvent(response));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new LodgingErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLodgingListEvent(final LodgingListEvent ev) {
        calls.findLodgings(ev.tokenID, ev.eventID).enqueue(new Callback<List<Lodging>>() {
            @Override
            public void onResponse(Call<List<Lodging>> call, Response<List<Lodging>> response) {
                // On a 401, InEvent.UnauthorizedEvent is posted before the list result; the result
                // is still posted, carrying the error response.
                if (response.code() == 401)
                    bus.post(new InEvent.UnauthorizedEvent());
                // ev is final so the callback can read ev.source after the network round trip and
                // echo it unchanged.
                bus.post(new LodgingListResultEvent(response, ev.source));
            }

            @Override
            public void onFailure(Call<List<Lodging>> call, Throwable t) {
                bus.post(new LodgingErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLodgingInvitesEvent(final LodgingInvitesEvent ev) {
        calls.findInvites(ev.tokenID, ev.eventID).enqueue(new Callback<List<Lodging>>() {
            @Override
            public void onResponse(Call<List<Lodging>> call, Response<List<Lodging>> response) {
                // There is no 401 check here, so an unauthorized reply reaches subscribers only as
                // a LodgingInvitesResultEvent with code 401.
                bus.post(new LodgingInvitesResultEvent(response, ev.source));
            }

            @Override
            public void onFailure(Call<List<Lodging>> call, Throwable t) {
                bus.post(new LodgingErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLodgingBindEvent(final LodgingBindEvent ev) {
        // The bind, inviteConfirm and dismiss handlers follow one pattern: any HTTP response,
        // whatever its status, becomes the Success event carrying ev.source, and only onFailure
        // turns into LodgingErrorEvent.
        calls.bind(ev.tokenID, ev.lodgingID).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                bus.post(new LodgingBindSuccessEvent(response, ev.source));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new LodgingErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLodgingInviteConfirmEvent(final LodgingInviteConfirmEvent ev) {
        calls.inviteConfirm(ev.tokenID, ev.lodgingID).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                bus.post(new LodgingInviteConfirmSuccessEvent(response, ev.source));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new LodgingErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLodgingDismissEvent(final LodgingDismissEvent ev) {
        calls.dismiss(ev.tokenID, ev.lodgingID).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                bus.post(new LodgingDismissSuccessEvent(response, ev.source));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new LodgingErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLodgingInviteEvent(final LodgingInviteEvent ev) {
        // The generic type is Lodging here, so a reply body that can't be parsed as a single
        // Lodging ends in onFailure and a LodgingErrorEvent.
        calls.invite(ev.tokenID, ev.eventID, ev.personID).enqueue(new Callback<Lodging>() {
            @Override
            public void onResponse(Call<Lodging> call, Response<Lodging> response) {
                bus.post(new LodgingInviteSuccessEvent(response));
            }

            @Override
            public void onFailure(Call<Lodging> call, Throwable t) {
                bus.post(new LodgingErrorEvent());
            }
        });
    }

}
