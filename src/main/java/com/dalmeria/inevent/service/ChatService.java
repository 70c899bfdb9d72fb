/*
 * Fetches chats through the chat.find endpoint in two forms. A FindChatEvent requests the messages
 * with one given person and gets typed Chat objects. A FindChattedEvent requests a list without a
 * personID and gets JsonResponse wrappers. Both handlers run on EventBus background threads,
 * enqueue the Retrofit call, and post a result event on any HTTP response or an error event on
 * network failure. The offset of a FindChattedEvent is echoed in its result so the receiver can
 * ask for the following page.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.JsonResponse;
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

public class ChatService {
    private Calls calls;
    private EventBus bus;

    public ChatService(EventBus bus, Context context) {
        calls = NetworkHelper.getRetrofit(context).create(Calls.class);
        this.bus = bus;
    }

    /**
     * Receives events only while this instance is registered on a bus. Token, event ID, person ID
     * and paging values are read from the event, so a null user, event or person throws before any
     * request is sent.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFindChat(FindChatEvent e){
        calls.findChat(e.user.getTokenID(),
                e.event.getEventID(),
                e.currentPerson.getPersonID(),
                e.limit,
                e.offset).enqueue(new Callback<List<Chat>>() {
            @Override
            public void onResponse(Call<List<Chat>> call, Response<List<Chat>> response) {
                // A 401 posts UnauthorizedEvent first and still posts GotChatEvent afterwards, so
                // result subscribers also see the 401 response.
                if(response.code() == 401)
                    bus.post(new InEvent.UnauthorizedEvent());
                bus.post(new GotChatEvent(response));
            }

            @Override
            public void onFailure(Call<List<Chat>> call, Throwable t) {
                bus.post(new FindChatEventError());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFindChatted(FindChattedEvent e){
        // Uses the overload without personID, whose body is parsed into JsonResponse items instead
        // of Chat objects.
        calls.findChat(e.user.getTokenID(),
                e.event.getEventID(),
                e.limit,
                e.offset).enqueue(new Callback<List<JsonResponse>>() {
            @Override
            public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                // Every HTTP status is forwarded. User, event and the original offset travel with
                // the result so the receiver can store the page and request the next one.
                bus.post(new GotChattedEvent(response, e.user, e.event, e.offset));
            }

            @Override
            public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                bus.post(new FindChattedEventError());
            }
        });
    }

    public static class FindChattedEventError{}

    public static class GotChattedEvent{

        public final Response<List<JsonResponse>> response;
        public final Person user;
        public final Event event;
        /**
         * Offset of the page in this response, copied unchanged from the request.
         */
        public final int offset;

        public GotChattedEvent(Response<List<JsonResponse>> response,
                               Person user,
                               Event event,
                               int offset){
            this.response = response;
            this.user = user;
            this.event = event;
            this.offset = offset;
        }
    }

    public static class FindChattedEvent{

        /**
         * Limit and offset are passed unchanged as query parameters.
         */
        public final Person user;
        public final Event event;
        public final int limit;
        public final int offset;


        public FindChattedEvent(Person user,
                                Event event,
                                int limit,
                                int offset){
            this.user = user;
            this.event = event;
            this.limit = limit;
            this.offset = offset;
        }

    }

    public static class FindChatEventError{}

    public static class GotChatEvent{

        public final Response<List<Chat>> response;

        public GotChatEvent(Response<List<Chat>> response){
            this.response = response;
        }

    }

    public static class FindChatEvent{

        public final Person user;
        /**
         * The person whose chat is requested; only their ID is sent, while user supplies the
         * token.
         */
        public final Person currentPerson;
        public final Event event;
        public final int limit;
        public final int offset;


        public FindChatEvent(Person user,
                             Person currentPerson,
                             Event event,
                             int limit,
                             int offset){
            this.user = user;
            this.currentPerson = currentPerson;
            this.event = event;
            this.limit = limit;
            this.offset = offset;
        }

    }

    /**
     * Both methods call the same action. They differ only in the personID query parameter and in
     * the type Gson parses the body into.
     */
    public interface Calls{
        @GET("?action=chat.find")
        Call<List<Chat>> findChat(@Query("tokenID") String tokenID,
                                  @Query("eventID") Integer eventID,
                                  @Query("personID") Integer personID,
                                  @Query("limit") Integer limit,
                                  @Query("offset") Integer offset);

        @GET("?action=chat.find")
        Call<List<JsonResponse>> findChat(@Query("tokenID") String tokenID,
                                          @Query("eventID") Integer eventID,
                                          @Query("limit") Integer limit,
                                          @Query("offset") Integer offset);
    }

}
