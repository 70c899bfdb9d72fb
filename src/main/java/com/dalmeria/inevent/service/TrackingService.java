/*
 * Sends tracking content to the remote API whenever a DispatchTrackingEvent is posted on the event
 * bus, and ignores the outcome.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.helper.NetworkHelper;

import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class TrackingService {
    private Calls calls;

    public TrackingService(Context context) {
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    /**
     * The default thread mode runs this on the posting thread, which is fine because enqueue
     * returns at once and the request runs asynchronously.
     */
    @Subscribe
    public void onDispatchTracking(final DispatchTrackingEvent event) {
        // Both callbacks are empty, so success, HTTP errors and transport failures are all dropped
        // silently.
        this.calls.dispatch(event.tokenID, event.content).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
            }
        });
    }

    public interface Calls {
        /**
         * The token travels in the query string and content in the form-encoded body, which keeps
         * the payload out of the URL.
         */
        @FormUrlEncoded
        @POST("?action=tracking.create")
        Call<JsonResponse> dispatch(
                @Query("tokenID") String tokenID,
                @Field("content") String content
        );
    }

    /**
     * Carries the token and the content string, which is sent unchanged as the form field.
     */
    public static class DispatchTrackingEvent {
        public String tokenID = null;
        public String content = null;

        public DispatchTrackingEvent(String tokenID, String content) {
            this.tokenID = tokenID;
            this.content = content;
        }
    }
}
