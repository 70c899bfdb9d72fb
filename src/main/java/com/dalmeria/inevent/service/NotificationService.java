/*
 * Loads notification pages for an event through the flow.find action. It posts them on the
 * EventBus as NotificationListEvent, or as NotificationErrorEvent on a transport failure. It
 * builds on AbstractService, which is given the bus, the Calls interface and the context, and
 * hands them back through getBus and getCalls. The constructor also registers a Notification
 * instance on the same bus, so any subscriber methods that object declares receive events posted
 * there.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Notification;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.abstractions.AbstractService;
import com.dalmeria.inevent.service.abstractions.ErrorEvent;
import com.dalmeria.inevent.service.abstractions.ListEvent;
import com.dalmeria.inevent.service.abstractions.NetworkListEvent;

import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class NotificationService extends AbstractService {

    /**
     * limit and offset are passed to the NetworkListEvent superclass and read back as fields by
     * the handler.
     */
    public static class LoadNotificationListEvent extends NetworkListEvent {
        public Person user = null;
        public Event event = null;
        public String selection = null;

        public LoadNotificationListEvent(Person user, Event event, String selection, Integer limit, Integer offset) {
            super(limit, offset);
            this.user = user;
            this.event = event;
            this.selection = selection;
        }
    }

    public static class NotificationListSaveEvent {
        public Response<List<Notification>> response = null;
        public Context context = null;
        public int currentOffset = 0;

        public NotificationListSaveEvent(Response<List<Notification>> response, Context context, int currentOffset) {
            this.response = response;
            this.context = context;
            this.currentOffset = currentOffset;
        }
    }

    public static class NotificationListEvent extends ListEvent<Notification> {
        public final boolean fromBd;

        /**
         * onLoadNotifications always passes false for fromBd, since the list comes straight from
         * the network reply.
         */
        public NotificationListEvent(Response<List<Notification>> response, boolean fromBd) {
            super(response);
            this.fromBd = fromBd;
        }
    }

    public static class NotificationErrorEvent extends ErrorEvent {

        public NotificationErrorEvent(Throwable throwable) {
            super(throwable);
        }
    }

    public interface Calls {
        @GET("?action=flow.find")
        Call<List<Notification>> find(
                @Query("tokenID") String tokenID,
                @Query("selection") String selection,
                @Query("eventID") Integer eventID,
                @Query("limit") Integer limit,
                @Query("offset") Integer offset,
                @Query("lang") String lang
        );
    }

    private Notification notification;

    public NotificationService(EventBus bus, Context context) {
        super(bus, Calls.class, context);
        notification = new Notification();
        bus.register(notification);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadNotifications(final LoadNotificationListEvent loadEvent) {
        // A missing user gives a null tokenID, which Retrofit leaves out of the query. event has
        // no such guard, so it must be non-null.
        String tokenID = loadEvent.user != null ? loadEvent.user.getTokenID() : null;
        final Calls calls = getCalls(Calls.class);

        // Only Portuguese and English are requested; any other language falls back to Portuguese
        String lang = Locale.getDefault().getLanguage();
        // A device set to Spanish reports "es", fails both tests and is sent as "pt"; "en" passes
        // through unchanged.
        if (!lang.equals("pt") && !lang.equals("en")) lang = "pt";

        calls.find(tokenID, loadEvent.selection, loadEvent.event.getEventID(), loadEvent.limit, loadEvent.offset, lang).enqueue(new Callback<List<Notification>>() {
            @Override
            public void onResponse(Call<List<Notification>> call, Response<List<Notification>> response) {
                // On a 401, the UnauthorizedEvent goes first, and the list event is then still
                // posted with the error response.
                if (response.code() == 401)
                    getBus().post(new InEvent.UnauthorizedEvent());
                getBus().post(new NotificationListEvent(response, false));
            }

            @Override
            public void onFailure(Call<List<Notification>> call, Throwable t) {
                // Unlike MaterialsService and LodgingService, the Throwable travels with the error
                // event.
                getBus().post(new NotificationErrorEvent(t));
            }
        });
    }
}
