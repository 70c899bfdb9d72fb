/*
 * Fetches a page of comments for an activity when a GetComments request arrives on the EventBus
 * and posts the outcome back on it. The handler builds a comment.find call from the request's user
 * token, the lecture's activity ID, the limit and the offset. Any HTTP response becomes
 * GotComments carrying the whole Retrofit Response, and a network failure becomes
 * GotCommentsError.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Comment;
import com.dalmeria.inevent.content.Lecture;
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

public class CommentService {

    private Calls calls;
    private EventBus bus;

    public CommentService(EventBus bus, Context context) {
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
        this.bus = bus;
    }

    /**
     * Carries the raw Response, so subscribers must check the status themselves; body() is null on
     * non-2xx codes.
     */
    public static class GotComments {
        public final Response<List<Comment>> response;

        public GotComments(Response<List<Comment>> response) {
            this.response = response;
        }
    }

    public static class GotCommentsError {
    }

    /**
     * onGetComments dereferences user and lecture, so both must be non-null.
     */
    public static class GetComments {
        public final Person user;
        public final Lecture lecture;
        public final int limit;
        public final int offset;

        public GetComments(Person user, Lecture lecture, int limit, int offset) {
            this.user = user;
            this.lecture = lecture;
            this.limit = limit;
            this.offset = offset;
        }
    }

    public interface Calls {
        @GET("?action=comment.find")
        Call<List<Comment>> find(
                @Query("tokenID") String tokenID,
                @Query("activityID") Integer activityID,
                @Query("limit") Integer limit,
                @Query("offset") Integer offset
        );
    }

    /**
     * ASYNC makes EventBus run this on a background thread rather than the poster's thread; the
     * network call itself is enqueued, so the handler returns at once.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetComments(final GetComments e) {
        calls.find(e.user.getTokenID(), e.lecture.getActivityID(), e.limit, e.offset)
                .enqueue(new Callback<List<Comment>>() {
                    @Override
                    public void onResponse(Call<List<Comment>> call, Response<List<Comment>> response) {
                        // There is no return after this post, so a 401 also produces a GotComments
                        // carrying that response.
                        if (response.code() == 401) {
                            bus.post(new InEvent.UnauthorizedEvent());
                        }
                        bus.post(new GotComments(response));
                    }

                    @Override
                    public void onFailure(Call<List<Comment>> call, Throwable t) {
                        bus.post(new GotCommentsError());
                    }
                });
    }

}
