/*
 * Fetches pages of materials either for one activity or for a whole event, driven by request
 * events on a greenrobot EventBus. Each handler runs on a background thread and reads the token
 * from the user and the ID from the lecture or event. It then enqueues a Retrofit call to the same
 * material.find action. Both paths post the same GotMaterials result, so the event alone does not
 * tell a receiver which kind of request it answers. Transport failures post GotMaterialsError.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Material;
import com.dalmeria.inevent.content.Person;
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

public class MaterialsService {

    /**
     * user and lecture must be non-null, because the handler calls getTokenID and getActivityID on
     * them before any request is made. limit and offset are sent unchanged as query parameters.
     */
    public static class GetMaterialsForActivity {
        public final Person user;
        public final Lecture lecture;
        public final int limit;
        public final int offset;

        public GetMaterialsForActivity(Person user, Lecture lecture, int limit, int offset) {
            this.user = user;
            this.lecture = lecture;
            this.limit = limit;
            this.offset = offset;
        }
    }

    public static class GetMaterialsForEvent {
        public final Person user;
        public final Event event;
        public final int limit;
        public final int offset;

        public GetMaterialsForEvent(Person user, Event event, int limit, int offset) {
            this.user = user;
            this.event = event;
            this.limit = limit;
            this.offset = offset;
        }
    }

    public static class GotMaterialsError {

    }

    public static class GotMaterials {
        public final Response<List<Material>> response;


        public GotMaterials(Response<List<Material>> response) {
            this.response = response;
        }
    }

    /**
     * Both methods hit the same action and differ only in the ID parameter name, activityID versus
     * eventID. The int limit and offset fields are boxed to Integer when passed in.
     */
    private interface Calls {
        @GET("?action=material.find")
        Call<List<Material>> findForActivity(
                @Query("tokenID") String tokenID,
                @Query("activityID") Integer activityID,
                @Query("limit") Integer limit,
                @Query("offset") Integer offset
        );

        @GET("?action=material.find")
        Call<List<Material>> findForEvent(
                @Query("tokenID") String tokenID,
                @Query("eventID") Integer eventID,
                @Query("limit") Integer limit,
                @Query("offset") Integer offset
        );
    }

    private Calls calls;
    private EventBus bus;

    public MaterialsService(EventBus bus, Context context) {
        this.bus = bus;
        calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetMaterialsForActivity(final GetMaterialsForActivity e) {
        Call<List<Material>> call = calls.findForActivity(
                e.user.getTokenID(),
                e.lecture.getActivityID(),
                e.limit,
                e.offset
        );
        call.enqueue(new Callback<List<Material>>() {
            @Override
            public void onResponse(Call<List<Material>> call, Response<List<Material>> response) {
                // On a 401, InEvent.UnauthorizedEvent is posted first, and GotMaterials follows
                // with the same error response, so its receiver must still check the status.
                if (response.code() == 401)
                    bus.post(new InEvent.UnauthorizedEvent());
                bus.post(new GotMaterials(response));
            }

            @Override
            public void onFailure(Call<List<Material>> call, Throwable t) {
                // GotMaterialsError has no fields; the Throwable is not passed on.
                bus.post(new GotMaterialsError());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetMaterialsForEvent(final GetMaterialsForEvent e) {
        // Same flow as onGetMaterialsForActivity; e.user and e.event must be non-null for the same
        // reason.
        Call<List<Material>> call = calls.findForEvent(
                e.user.getTokenID(),
                e.event.getEventID(),
                e.limit,
                e.offset
        );
        call.enqueue(new Callback<List<Material>>() {
            @Override
            public void onResponse(Call<List<Material>> call, Response<List<Material>> response) {
                if (response.code() == 401)
                    bus.post(new InEvent.UnauthorizedEvent());
                bus.post(new GotMaterials(response));
            }

            @Override
            public void onFailure(Call<List<Material>> call, Throwable t) {
                bus.post(new GotMaterialsError());
            }
        });
    }
}
