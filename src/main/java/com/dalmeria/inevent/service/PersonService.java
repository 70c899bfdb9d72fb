/*
 * Turns person-related request events arriving through EventBus into HTTP calls on the Retrofit
 * interface Calls, and posts most replies or failures back on the bus given to the constructor as
 * result events. Each @Subscribe handler runs on an EventBus background thread, picks a Calls
 * method, enqueues it, and in the callback usually posts InEvent.UnauthorizedEvent on HTTP 401
 * ahead of its own result event. Three request types extend OfflineRequest and serialise
 * themselves to JSON; their handlers report to ApplicationSubscribers through
 * OnRequestSuccessEvent or OnRequestFailedEvent. Two refresh handlers also save the returned
 * person and make it the authenticated user in GlobalContents.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Keeps no per-request state: every handler reads only its own event and fields set once in the
 * constructor, so ASYNC handlers may run at the same time on EventBus's thread pool without
 * sharing mutable data.
 */
public class PersonService {

    /**
     * Bus that every result, 401 notice and offline-queue report is posted to; assigned once in
     * the constructor.
     */
    private EventBus bus = null;

    /**
     * Retrofit proxy for Calls; base URL, HTTP client and converters come from
     * NetworkHelper.getRetrofit, and each relative '?action=...' path resolves against that base
     * URL, keeping its path and replacing only the query.
     */
    private Calls calls;

    private Person person;

    /**
     * Builds the Calls proxy before registering the Person. It does not register this service, so
     * the handlers below run only after the caller registers the PersonService on a bus.
     */
    public PersonService(EventBus bus, Context c) {
        this.bus = bus;
        Retrofit retrofit = NetworkHelper.getRetrofit(c);
        this.calls = retrofit.create(Calls.class);
        person = new Person();
        this.bus.register(this.person);
    }

    /**
     * Sends a print record for one person and reports to the offline queue: any HTTP reply, 401
     * included, counts as done and posts OnRequestSuccessEvent, while a transport failure posts
     * OnRequestFailedEvent with the event's JSON and class name, which is what fromJson needs to
     * rebuild it.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPrintLog(final PrintLogEvent ev){
        calls.printLog(ev.tokenID, ev.eventID, ev.personID, ev.date).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                // A 401 posts UnauthorizedEvent but does not stop the success report that follows;
                // most handlers below follow the same pattern.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new ApplicationSubscribers.OnRequestSuccessEvent(ev.getIterator(), ev.getTargetPendingRequest()));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new ApplicationSubscribers.OnRequestFailedEvent(ev.toJson().toString(), ev.getClass().getName(), ev.getIterator(), ev.getTargetPendingRequest()));
            }
        });
    }

    /**
     * Creates an account from form fields name, username and password. No token is sent and there
     * is no 401 check, so every HTTP reply, error codes included, reaches subscribers as
     * PersonCreatedEvent and they must check response.isSuccessful() or code() themselves.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPersonCreate(final PersonCreateEvent ev){
        calls.create(ev.name, ev.username, ev.password).enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                bus.post(new PersonCreatedEvent(response));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                bus.post(new PersonErrorEvent(t));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadPeopleList(final LoadPeopleListEvent ev){
        calls.find(ev.user.getTokenID(), ev.event.getEventID(), ev.query, ev.limit, ev.offset).enqueue(new Callback<List<Person>>() {
            @Override
            public void onResponse(Call<List<Person>> call, Response<List<Person>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new PeopleListEvent(response, ev.event, ev.user, ev.source));
            }

            @Override
            public void onFailure(Call<List<Person>> call, Throwable t) {
                bus.post(new PersonErrorEvent(t));
            }
        });
    }

    /**
     * Same flow as onLoadPeopleList except the request asks for selection=downloaded. Both post
     * the same PeopleListEvent type, so subscribers can tell the replies apart only through the
     * source value the caller passed in.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadDownloadedPeopleList(final LoadDownloadedPeopleListEvent ev){
        calls.findDownloaded(ev.user.getTokenID(), ev.event.getEventID(), ev.query, ev.limit, ev.offset).enqueue(new Callback<List<Person>>() {
            @Override
            public void onResponse(Call<List<Person>> call, Response<List<Person>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new PeopleListEvent(response, ev.event, ev.user, ev.source));
            }

            @Override
            public void onFailure(Call<List<Person>> call, Throwable t) {
                bus.post(new PersonErrorEvent(t));
            }
        });
    }

    /**
     * Loads chats for the event and posts ChatListEvent with the caller's source copied over;
     * items stay as raw JsonResponse objects for subscribers to read.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadChatList(final LoadChatListEvent ev){
        calls.findChats(ev.user.getTokenID(), ev.event.getEventID()).enqueue(new Callback<List<JsonResponse>>() {
            @Override
            public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new ChatListEvent(response, ev.source));
            }

            @Override
            public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                bus.post(new PersonErrorEvent(t));
            }
        });
    }

    /**
     * Fetches ranking data through analytics.get. The reply event carries no copy of the request,
     * so a subscriber cannot tell from the event alone which page it answers.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadPeopleRankingList(final LoadPeopleRankingListEvent ev){
        calls.ranking(ev.user.getTokenID(), ev.event.getEventID(), ev.page).enqueue(new Callback<List<JsonResponse>>() {
            @Override
            public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new PeopleRankingListEvent(response));
            }

            @Override
            public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                bus.post(new PersonErrorEvent(t));
            }
        });
    }

    /**
     * Looks up one attendee of the event by the first key present, in this order: personID, email,
     * NFC tag when type is "nfc", otherwise a QR code taken from extra. For example, new
     * LoadEventPersonEvent(user, event, null, "nfc", "X") has no personID and a null email, so it
     * sends nfc=X; with type "qr" the same event sends qrCode=X.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEventPerson(final LoadEventPersonEvent ev){
        Call<Person> call;
        if(ev.personID != null){
            // personID is declared Integer and email String, so Java picks the matching
            // eventGetPerson overload at compile time and the value goes out as the personID or
            // the email query respectively.
            call = calls.eventGetPerson(ev.user.getTokenID(), Integer.valueOf(ev.event.getEventID()), ev.personID);
        } else if (ev.email != null) {
            call = calls.eventGetPerson(ev.user.getTokenID(), Integer.valueOf(ev.event.getEventID()), ev.email);
        } else if(ev.type != null && ev.type.equals("nfc")) {
            call = calls.eventGetPersonByNfc(ev.user.getTokenID(), ev.event.getEventID(), ev.extra);
        } else {
            call = calls.eventGetPersonByQrCode(ev.user.getTokenID(), ev.event.getEventID(), ev.extra);
        }

        call.enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new PersonEvent(response));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                bus.post(new PersonErrorEvent(t));
            }
        });
    }

    /**
     * Reloads the authenticated person's entry for an event and, when possible, replaces the
     * stored user with it.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRefreshAuthenticatedEventPerson(final RefreshAuthenticatedEventPersonEvent ev){
        Call<Person> call;
        // Only token and event go out; neither personID nor email appears in this request.
        call = calls.eventGetPerson(ev.user.getTokenID(), Integer.valueOf(ev.event.getEventID()));

        call.enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                // The stored user is replaced only when one is already authenticated and the body
                // parsed; otherwise nothing is saved but PersonEvent is still posted.
                GlobalContents contents = ((GlobalContents.getGlobalContents(ev.context)));
                if(contents.getAuthenticatedUser() != null && response.body() != null) {
                    Person p = response.body();
                    // The fetched Person gets the current user's tokenID copied onto it before
                    // saveToBD and setAuthenticatedUser, so the stored user keeps the token that
                    // other handlers read through getTokenID.
                    p.setTokenID(contents.getAuthenticatedUser().getTokenID());
                    p.saveToBD(ev.context);
                    contents.setAuthenticatedUser(p);
                }
                bus.post(new PersonEvent(response));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                bus.post(new PersonErrorEvent(t));
            }
        });
    }

    /**
     * Fetches the person for the given token through person.get and, unlike the event refresh,
     * stores it even when no user is authenticated yet.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRefreshPerson(final RefreshPersonEvent ev){
        calls.getPerson(ev.user.getTokenID()).enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                GlobalContents contents = ((GlobalContents.getGlobalContents(ev.applicationContext)));
                if(contents.getAuthenticatedUser() != null && response.body() != null) {
                    Person p = response.body();
                    p.setTokenID(contents.getAuthenticatedUser().getTokenID());
                    p.saveToBD(ev.applicationContext);
                    contents.setAuthenticatedUser(p);
                } else if(response.body() != null) {
                    Person p = response.body();
                    p.setTokenID(ev.user.getTokenID());
                    p.saveToBD(ev.applicationContext);
                    contents.setAuthenticatedUser(p);
                }

                bus.post(new PersonEvent(response));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                bus.post(new PersonErrorEvent(t));
            }
        });
    }

    /**
     * companyId and message travel as query parameters of a GET, so the message is URL-encoded
     * into the request line rather than sent in a body.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSendFeedback(final SendFeedbackEvent event){
        calls.sendFeedback(event.user.getTokenID(), event.companyId, event.message).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                // Success is posted for any HTTP status. A transport failure posts
                // PersonErrorEvent.
                bus.post(new SendFeedbackSuccessEvent());
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new PersonErrorEvent(t));
            }
        });
    }

    /**
     * Sends the RSVP through the key/value operate overload with key "rsvp" and the int rendered
     * as text, so rsvp 1 goes out as value "1". A 401 posts only UnauthorizedEvent; every other
     * status posts SendRsvpSuccessEvent.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSendRsvp(final SendRsvpEvent ev){
        calls.operate(ev.user.getTokenID(), Integer.valueOf(ev.event.getEventID()), "rsvp", String.valueOf(ev.rsvp)).enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                } else {
                    bus.post(new SendRsvpSuccessEvent());
                }
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                bus.post(new PersonErrorEvent(t));
            }
        });
    }

    /**
     * Writes an NFC tag value to a given person through the five-argument operate overload, which
     * puts personID and key=nfc in the query and the tag in the value form field.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSyncNfc(final SyncNfc ev){
        calls.operate(ev.tokenID, ev.eventID, ev.personID, "nfc", ev.nfc).enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                // Any reply other than 401 posts SyncNfcSuccessEvent. The request is then marked
                // complete for the offline queue whatever the status code was.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                } else {
                    bus.post(new SyncNfcSuccessEvent());
                }
                bus.post(new ApplicationSubscribers.OnRequestSuccessEvent(ev.getIterator(), ev.getTargetPendingRequest()));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                // A transport failure posts PersonErrorEvent for listeners and
                // OnRequestFailedEvent for the offline queue, whereas onPrintLog and onBindDevice
                // post only the latter.
                bus.post(new PersonErrorEvent(t));
                bus.post(new ApplicationSubscribers.OnRequestFailedEvent(ev.toJson().toString(), ev.getClass().getName(), ev.getIterator(), ev.getTargetPendingRequest()));
            }
        });
    }

    /**
     * Binds a device model and key to the token. Like onPrintLog, it posts OnRequestSuccessEvent
     * for any HTTP reply and OnRequestFailedEvent with its JSON on transport failure, and posts no
     * result event of its own.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onBindDevice(final BindDeviceEvent event) {
        calls.bindDevice(event.tokenID, event.model, event.deviceKey).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new ApplicationSubscribers.OnRequestSuccessEvent(event.getIterator(), event.getTargetPendingRequest()));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new ApplicationSubscribers.OnRequestFailedEvent(event.toJson().toString(), event.getClass().getName(), event.getIterator(), event.getTargetPendingRequest()));
            }
        });
    }

    /**
     * Treats only 404 as a missing account: a 200 or even a 500 posts AccountFoundEvent, and a
     * transport failure also posts AccountNotFoundEvent, so subscribers cannot tell an unreachable
     * server from an unknown username.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onVerifyAccount(final VerifyAccountEvent event) {
        calls.verifyAccount(event.username).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                if (response.code() == 404) {
                    bus.post(new AccountNotFoundEvent(event.username));
                } else {
                    bus.post(new AccountFoundEvent(event.username));
                }
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new AccountNotFoundEvent(event.username));
            }
        });
    }

    /**
     * Pairs keys.get(i) with values.get(i) into a JSON array sent as the content form field. For
     * keys [a, b] and values [1, 2] the body is [{"key":"a","value":"1"},{"key":"b","value":"2"}].
     * values must hold at least as many items as keys, or get throws IndexOutOfBoundsException;
     * extra values are dropped, and an empty keys list sends [].
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPersonEdit(final PersonEditEvent event) {

        JsonArray json = new JsonArray();

        for(int i = 0; i < event.keys.size(); i++){
            JsonObject jsonRole = new JsonObject();
            jsonRole.addProperty("key", event.keys.get(i));
            jsonRole.addProperty("value", event.values.get(i));
            json.add(jsonRole);
        }

        calls.edit(event.user.getTokenID(), json.toString()).enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                bus.post(new PersonEditedEvent(response));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                bus.post(new PersonErrorEvent(t));
            }
        });
    }

    /**
     * Both this handler and onPersonEventEdit subscribe to PersonEventEditEvent, so EventBus calls
     * both for every post. The null checks pick one, since the list constructor leaves key null
     * and the single-pair constructor leaves keys null.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPersonEventContentEdit(final PersonEventEditEvent event) {

        if(null != event.keys) {
            JsonArray json = new JsonArray();

            for(int i = 0; i < event.keys.size(); i++){
                JsonObject jsonRole = new JsonObject();
                jsonRole.addProperty("key", event.keys.get(i));
                jsonRole.addProperty("value", event.values.get(i));
                json.add(jsonRole);
            }

            // Uses the three-argument operate overload, which sends the whole key/value array as
            // the content form field.
            calls.operate(event.user.getTokenID(), Integer.valueOf(event.event.getEventID()), json.toString()).enqueue(new Callback<Person>() {
                @Override
                public void onResponse(Call<Person> call, retrofit2.Response<Person> response) {
                    bus.post(new PersonEditedEvent(response));
                }

                @Override
                public void onFailure(Call<Person> call, Throwable t) {
                    bus.post(new PersonErrorEvent(t));
                }
            });
        }
    }

    /**
     * Sends every tag ID as {"tagID":n} in one array through person.tag.bind; for tagIDs [3, 7]
     * the content is [{"tagID":3},{"tagID":7}].
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPersonBindTag(final PersonBindTagsEvent event) {

        JsonArray json = new JsonArray();

        for(int i = 0; i < event.tagIDs.size(); i++){
            JsonObject jsonRole = new JsonObject();
            jsonRole.addProperty("tagID", event.tagIDs.get(i));
            json.add(jsonRole);
        }

        if(json.size() == 0) bus.post(new PersonTagBound(null));

        calls.bindTags(event.user.getTokenID(), json.toString()).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                bus.post(new PersonTagBound(response));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new PersonErrorEvent(t));
            }
        });
    }

    /**
     * Handles the single-pair form of PersonEventEditEvent: key goes in the query and value in the
     * form field. When key is null, the list handler above does the work and this one sends
     * nothing.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPersonEventEdit(final PersonEventEditEvent ev) {

        if(ev.key != null) {
            calls.operate(ev.user.getTokenID(), Integer.valueOf(ev.event.getEventID()), ev.key, ev.value).enqueue(new Callback<Person>() {
                @Override
                public void onResponse(Call<Person> call, retrofit2.Response<Person> response) {
                    bus.post(new PersonEditedEvent(response));
                }

                @Override
                public void onFailure(Call<Person> call, Throwable t) {
                    bus.post(new PersonErrorEvent(t));
                }
            });
        }
    }

    /**
     * Passes the token and LinkedIn access token straight to linkedin.update and posts the raw
     * response with no 401 check.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUpdateLinkedIn(final UpdateLinkedInEvent ev){
        calls.updateLinkedIn(ev.tokenID, ev.linkedInToken).enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                bus.post(new LinkedInUpdatedEvent(response));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                bus.post(new PersonErrorEvent(t));
            }
        });
    }

    /**
     * Sends a dismiss for one person at one event, using the raw token and Integer IDs carried by
     * the event.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventPersonDismissEvent(final EventPersonDismissEvent ev){
        calls.eventPersonDismiss(ev.tokenID, ev.eventID, ev.personID).enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {

            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {

            }
        });
    }

    /**
     * A failure here posts GetVoucherErrorEvent, which carries no Throwable, rather than the
     * shared PersonErrorEvent.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetVoucherEvent(final GetVoucherEvent ev){
        calls.getVoucher(ev.user.getTokenID(), ev.event.getEventID()).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new GotVoucherEvent(response));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new GetVoucherErrorEvent());
            }
        });
    }

    /**
     * Carries no details; subscribers learn only that the voucher request did not get a reply.
     */
    public static class GetVoucherErrorEvent {
        public GetVoucherErrorEvent(){}
    }

    /**
     * Posted for every HTTP reply, 401 included, so check response.isSuccessful() or code() before
     * reading body().
     */
    public static class GotVoucherEvent {

        public final Response<JsonResponse> response;

        public GotVoucherEvent(Response<JsonResponse> response){
            this.response = response;
        }
    }

    public static class GetVoucherEvent {

        public final Person user;
        public final Event event;

        public GetVoucherEvent(Person user, Event event){
            this.user = user;
            this.event = event;
        }
    }

    /**
     * Takes the raw token and IDs rather than Person and Event objects, unlike most request events
     * here.
     */
    public static class EventPersonDismissEvent {

        public final String tokenID;
        public final Integer eventID;
        public final Integer personID;

        public EventPersonDismissEvent(String tokenID, Integer eventID, Integer personID) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.personID = personID;
        }
    }

    /**
     * Posted by onVerifyAccount both for a 404 and for a transport failure; username echoes the
     * request.
     */
    public static class AccountNotFoundEvent {
        public final String username;

        public AccountNotFoundEvent(String username){
            this.username = username;
        }
    }

    /**
     * Posted for any non-404 HTTP reply, whatever its status.
     */
    public static class AccountFoundEvent {
        public final String username;

        public AccountFoundEvent(String username){
            this.username = username;
        }
    }

    public static class VerifyAccountEvent {
        public final String username;

        public VerifyAccountEvent(String username){
            this.username = username;
        }
    }

    /**
     * Shared failure event for most handlers; it holds only the Throwable, so a subscriber cannot
     * tell from it which request failed.
     */
    public static class PersonErrorEvent {
        public Throwable throwable = null;

        public PersonErrorEvent(Throwable throwable){
            this.throwable = throwable;
        }
    }

    /**
     * response may be null: onPersonBindTag posts this event with null when tagIDs is empty, and
     * with the reply once one arrives.
     */
    public static class PersonTagBound {
        public Response<JsonResponse> response = null;

        public PersonTagBound(Response<JsonResponse> response){
            this.response = response;
        }
    }

    /**
     * Posted by the three edit handlers for any HTTP status, without a 401 check.
     */
    public static class PersonEditedEvent {
        public Response<Person> response = null;

        public PersonEditedEvent(Response<Person> response){
            this.response = response;
        }
    }

    public static class PersonBindTagsEvent {

        public Person user = null;
        public List<Integer> tagIDs = null;

        public PersonBindTagsEvent(Person user, List<Integer> tagIDs){
            this.user = user;
            this.tagIDs = tagIDs;
        }
    }

    /**
     * Offline-capable print request; toJson and fromJson use the same four keys, so fields (t, 5,
     * 9, d) serialise to {"tokenID":"t","eventID":5,"personID":9,"date":"d"} and read back to the
     * same values.
     */
    public static class PrintLogEvent  extends OfflineRequest {

        public String tokenID = null;
        public Integer eventID = null;
        public Integer personID = null;
        public String date;

        /**
         * Leaves every field null; calling fromJson on such an instance builds a separate,
         * populated object and leaves this one unchanged.
         */
        public PrintLogEvent() {

        }

        public PrintLogEvent(String tokenID, Integer eventID, Integer personID, String date) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.personID = personID;
            this.date = date;
        }

        @Override
        public JsonObject toJson() {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("tokenID", tokenID);
            jsonObject.addProperty("eventID", eventID);
            jsonObject.addProperty("personID", personID);
            jsonObject.addProperty("date", date);
            return jsonObject;
        }

        @Override
        public PrintLogEvent fromJson(JsonObject jsonObject) {
            return new PrintLogEvent(jsonObject.get("tokenID").getAsString(),
                    jsonObject.get("eventID").getAsInt(),
                    jsonObject.get("personID").getAsInt(),
                    jsonObject.get("date").getAsString());
        }
    }

    public static class PersonEventEditEvent {

        public Person user = null;
        public Event event = null;
        public String key = null;
        public String value = null;
        /**
         * Set only by the list constructor; keys and values are parallel lists read by the same
         * index.
         */
        public List<String> keys = null;
        public List<String> values = null;

        public PersonEventEditEvent(Person user, Event event, String key, String value){
            this.user = user;
            this.event = event;
            this.key = key;
            this.value = value;
        }
        public PersonEventEditEvent(Person user, Event event, List<String> keys, List<String> values){
            this.user = user;
            this.event = event;
            this.keys = keys;
            this.values = values;
        }
    }

    /**
     * keys and values are parallel lists read by index in onPersonEdit, so values must be at least
     * as long as keys.
     */
    public static class PersonEditEvent {

        public Person user = null;
        public List<String> keys = null;
        public List<String> values = null;

        public PersonEditEvent(Person user, List<String> keys, List<String> values){
            this.user = user;
            this.keys = keys;
            this.values = values;
        }
    }

    public static class PeopleListSaveEvent {

        public List<Person> peopleList = null;
        public Person user = null;
        public Event event = null;
        public Context context = null;

        public PeopleListSaveEvent(List<Person> peopleList, Person user, Event event, Context context){
            this.peopleList = peopleList;
            this.user = user;
            this.event = event;
            this.context = context;
        }
    }

    public static class PersonEvent {
        public Response<Person> response = null;

        public PersonEvent(Response<Person> response){
            this.response = response;
        }
    }

    public static class PeopleRankingListEvent {
        public Response<List<JsonResponse>> response = null;

        public PeopleRankingListEvent(Response<List<JsonResponse>> response){
            this.response = response;
        }
    }

    /**
     * source is copied unchanged from LoadChatListEvent, letting a subscriber tell replies to
     * different requesters apart.
     */
    public static class ChatListEvent {
        public Response<List<JsonResponse>> response = null;
        public int source;

        public ChatListEvent(Response<List<JsonResponse>> response, int source){
            this.response = response;
            this.source = source;
        }
    }


    /**
     * Shared by both people-list handlers; event, user and source are copied from the request so a
     * subscriber can match a reply to what it asked for.
     */
    public static class PeopleListEvent {
        public Response<List<Person>> response = null;
        public Event event = null;
        public Person user;
        public int source;

        public PeopleListEvent(Response<List<Person>> response, Event event, Person user, int source){
            this.response = response;
            this.event = event;
            this.user = user;
            this.source = source;
        }
    }

    /**
     * Posted for any non-401 reply, not only 2xx statuses.
     */
    public static class SyncNfcSuccessEvent {
    }

    /**
     * Posted for any non-401 reply, not only 2xx statuses.
     */
    public static class SendRsvpSuccessEvent {
    }

    public static class SendFeedbackSuccessEvent {
    }

    public static class LinkedInUpdatedEvent {
        public Response<Person> response;

        public LinkedInUpdatedEvent(Response<Person> response) {
            this.response = response;
        }
    }


    public static class UpdateLinkedInEvent {
        public String tokenID;
        public String linkedInToken;

        public UpdateLinkedInEvent(String tokenID, String linkedInToken){
            this.tokenID = tokenID;
            this.linkedInToken = linkedInToken;
        }
    }

    /**
     * Same offline round trip as PrintLogEvent with nfc in place of date; fields (t, 5, 9, X)
     * serialise to {"tokenID":"t","eventID":5,"personID":9,"nfc":"X"} and fromJson reads the same
     * four keys back.
     */
    public static class SyncNfc extends OfflineRequest {

        public String tokenID = null;
        public Integer eventID = null;
        public Integer personID = null;
        public String nfc = null;

        public SyncNfc() {

        }

        public SyncNfc(String tokenID, Integer eventID, Integer personID, String nfc) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.personID = personID;
            this.nfc = nfc;
        }

        @Override
        public JsonObject toJson() {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("tokenID", tokenID);
            jsonObject.addProperty("eventID", eventID);
            jsonObject.addProperty("personID", personID);
            jsonObject.addProperty("nfc", nfc);
            return jsonObject;
        }

        @Override
        public SyncNfc fromJson(JsonObject jsonObject) {
            return new SyncNfc(jsonObject.get("tokenID").getAsString(),
                    jsonObject.get("eventID").getAsInt(),
                    jsonObject.get("personID").getAsInt(),
                    jsonObject.get("nfc").getAsString());
        }
    }

    /**
     * rsvp starts at -1, but the only constructor always overwrites it.
     */
    public static class SendRsvpEvent {
        public Person user = null;
        public Event event = null;
        public int rsvp = -1;

        public SendRsvpEvent(Person user, Event event, int rsvp){
            this.user = user;
            this.event = event;
            this.rsvp = rsvp;
        }
    }

    /**
     * Offline-capable device binding with three string keys; fromJson has the same presence and
     * non-null requirements as the other OfflineRequest types.
     */
    public static class BindDeviceEvent extends OfflineRequest {
         public String tokenID;
         public String model;
         public String deviceKey;

        public BindDeviceEvent() {

        }

         public BindDeviceEvent(String tokenID, String model, String deviceKey) {
             this.tokenID = tokenID;
             this.model = model;
             this.deviceKey = deviceKey;
         }

        @Override
        public JsonObject toJson() {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("tokenID", tokenID);
            jsonObject.addProperty("model", model);
            jsonObject.addProperty("deviceKey", deviceKey);
            return jsonObject;
        }

        /**
         * Declared to return OfflineRequest, though it always builds a BindDeviceEvent.
         */
        @Override
        public OfflineRequest fromJson(JsonObject jsonObject) {
            return new BindDeviceEvent(jsonObject.get("tokenID").getAsString(),
                    jsonObject.get("model").getAsString(),
                    jsonObject.get("deviceKey").getAsString());
        }
    }

    /**
     * message defaults to "" but the constructor overwrites it; a null message makes Retrofit
     * leave the message parameter out.
     */
    public static class SendFeedbackEvent {

        public Person user = null;
        public String message = "";
        public String companyId;

        public SendFeedbackEvent(Person user, String companyId, String message){
            this.user = user;
            this.companyId = companyId;
            this.message = message;
        }
    }

    /**
     * Each constructor sets at most one lookup key; the two-argument one sets none, which sends
     * onLoadEventPerson down the QR branch with a null extra.
     */
    public static class LoadEventPersonEvent {

        public Person user = null;
        public Event event = null;
        public Integer personID = null;
        public String email = null;
        public String type = null;
        public String extra = null;

        public LoadEventPersonEvent(Person user, Event event){
            this.user = user;
            this.event = event;
        }
        public LoadEventPersonEvent(Person user, Event event, Integer personID){
            this.user = user;
            this.event = event;
            this.personID = personID;
        }

        public LoadEventPersonEvent(Person user, Event event, String email){
            this.user = user;
            this.event = event;
            this.email = email;
        }

        /**
         * Pass email as null to let type and extra decide; a non-null email takes precedence over
         * them in onLoadEventPerson.
         */
        public LoadEventPersonEvent(Person user, Event event, String email, String type, String extra){
            this.user = user;
            this.event = event;
            this.email = email;
            this.type = type;
            this.extra = extra;
        }
    }

    /**
     * applicationContext is used both to reach GlobalContents and to save the person in
     * onRefreshPerson.
     */
    public static class RefreshPersonEvent {

        public final Person user;
        public final Context applicationContext;

        public RefreshPersonEvent(Person user, Context c){
            this.user = user;
            this.applicationContext = c;
        }
    }

    /**
     * context serves both GlobalContents lookup and saveToBD in onRefreshAuthenticatedEventPerson.
     */
    public static class RefreshAuthenticatedEventPersonEvent {

        public Person user = null;
        public Event event = null;
        public Context context = null;

        public RefreshAuthenticatedEventPersonEvent(Person user, Event event, Context context){
            this.user = user;
            this.event = event;
            this.context = context;
        }
    }

    public static class LoadPeopleRankingListEvent {

        public Person user = null;
        public Event event = null;
        public String page = null;

        public LoadPeopleRankingListEvent(Person user, Event event, String page){
            this.user = user;
            this.event = event;
            this.page = page;
        }
    }

    public static class LoadChatListEvent {

        public Person user = null;
        public Event event = null;
        public int source = 0;

        public LoadChatListEvent(Person user, Event event, int source){
            this.user = user;
            this.event = event;
            this.source = source;
        }
    }

    /**
     * limit and offset are Integer so a null omits them from the request; source is echoed into
     * PeopleListEvent.
     */
    public static class LoadDownloadedPeopleListEvent {

        public Person user = null;
        public Event event = null;
        public String query = null;
        public Integer limit = null;
        public Integer offset = null;
        public int source = 0;

        public LoadDownloadedPeopleListEvent(Person user, Event event, String query, Integer limit, Integer offset, int source){
            this.user = user;
            this.event = event;
            this.query = query;
            this.limit = limit;
            this.offset = offset;
            this.source = source;
        }
    }
    public static class LoadPeopleListEvent {

        public Person user = null;
        public Event event = null;
        public String query = null;
        public Integer limit = null;
        public Integer offset = null;
        public int source = 0;

        public LoadPeopleListEvent(Person user, Event event, String query, Integer limit, Integer offset, int source){
            this.user = user;
            this.event = event;
            this.query = query;
            this.limit = limit;
            this.offset = offset;
            this.source = source;
        }
    }

    /**
     * Posted for every HTTP reply to person.create, successful or not.
     */
    public static class PersonCreatedEvent {
        public Response<Person> response = null;

        public PersonCreatedEvent(Response<Person> response){
            this.response = response;
        }
    }

    /**
     * All three values go out as form fields in the POST body, not in the URL.
     */
    public static class PersonCreateEvent {
        public String name = null;
        public String username = null;
        public String password = null;

        public PersonCreateEvent(String name, String username, String password){
            this.name = name;
            this.username = username;
            this.password = password;
        }
    }

    public interface Calls {

        @FormUrlEncoded
        @POST("?action=person.edit")
        Call<Person> edit(@Query("tokenID") String tokenID, @Field("content") String content);

        /**
         * Three operate overloads share one action: a JSON array as content, a key in the query
         * with value in the body, or the same plus a personID that targets a given person.
         */
        @FormUrlEncoded
        @POST("?action=event.person.operate")
        Call<Person> operate(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Field("content") String content);
        
        @FormUrlEncoded
        @POST("?action=person.tag.bind&clear=true")
        Call<JsonResponse> bindTags(@Query("tokenID")String tokenID, @Field("content") String content);
        
        @FormUrlEncoded
        @POST("?action=event.person.operate")
        Call<Person> operate(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("key") String key, @Field("value") String value);

        @FormUrlEncoded
        @POST("?action=event.person.operate")
        Call<Person> operate(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("personID") Integer personID,
                             @Query("key") String key, @Field("value") String value);

        @FormUrlEncoded
        @POST("?action=event.person.print")
        Call<JsonResponse> printLog(@Query("tokenID") String tokenID,
                                    @Query("eventID") Integer eventID,
                                    @Query("personID") Integer personID,
                                    @Field("date") String date);

        /**
         * page is passed as text exactly as the caller gave it.
         */
        @GET("?action=analytics.get")
        Call<List<JsonResponse>> ranking(@Query("tokenID") String tokenID,
                                     @Query("eventID") Integer eventID,
                                     @Query("page") String page);

        @GET("?action=person.sendFeedback")
        Call<JsonResponse> sendFeedback(@Query("tokenID") String tokenID, @Query("companyID") String companyID, @Query("message") String message);

        /**
         * find and findDownloaded differ only in the fixed selection value in their paths.
         */
        @GET("?action=event.person.find&selection=approved")
        Call<List<Person>> find(@Query("tokenID") String tokenID,
                                @Query("eventID") Integer eventID,
                                @Query("query") String query,
                                @Query("limit") Integer limit,
                                @Query("offset") Integer offset);

        @GET("?action=event.person.find&selection=downloaded")
        Call<List<Person>> findDownloaded(@Query("tokenID") String tokenID,
                                @Query("eventID") Integer eventID,
                                @Query("query") String query,
                                @Query("limit") Integer limit,
                                @Query("offset") Integer offset);

        @GET("?action=chat.find")
        Call<List<JsonResponse>> findChats(@Query("tokenID") String tokenID,
                                @Query("eventID") Integer eventID);

        /**
         * Three eventGetPerson overloads take no key, an Integer personID or a String email; a
         * literal null as the third argument would not compile, because it matches both of the
         * latter.
         */
        @GET("?action=event.person.get")
        Call<Person> eventGetPerson(@Query("tokenID") String tokenID,
                               @Query("eventID") Integer eventID);

        @GET("?action=event.person.get")
        Call<Person> eventGetPerson(@Query("tokenID") String tokenID,
                               @Query("eventID") Integer eventID,
                               @Query("personID") Integer personID);

        @GET("?action=event.person.get")
        Call<Person> eventGetPerson(@Query("tokenID") String tokenID,
                               @Query("eventID") Integer eventID,
                               @Query("email") String email);

        /**
         * eventGetPersonByNfc and eventGetPersonByQrCode need their own names because their
         * parameter types match the email overload.
         */
        @GET("?action=event.person.get")
        Call<Person> eventGetPersonByNfc(@Query("tokenID") String tokenID,
                               @Query("eventID") Integer eventID,
                               @Query("nfc") String nfc);

        @GET("?action=event.person.get")
        Call<Person> eventGetPersonByQrCode(@Query("tokenID") String tokenID,
                               @Query("eventID") Integer eventID,
                               @Query("qrCode") String qrCode);

        @GET("?action=person.get")
        Call<Person> getPerson(@Query("tokenID") String tokenID);

        @GET("?action=person.get")
        Call<Person> getPerson(@Query("tokenID") String tokenID, @Query("personID") Integer personID);

        @GET("?action=linkedin.update&selection=personal")
        Call<Person> updateLinkedIn(@Query("tokenID")String tokenID, @Query("linkedInToken") String linkedInToken);

        /**
         * create and bindDevice fix companyID in the path, so callers cannot pass a different one.
         */
        @FormUrlEncoded
        @POST("?action=person.create&companyID=1002")
        Call<Person> create(@Field("name") String name, @Field("username") String username, @Field("password") String password);

        @FormUrlEncoded
        @POST("?action=person.device.bind&companyID=1002")
        Call<JsonResponse> bindDevice(@Query("tokenID") String tokenID, @Field("model") String model,
                                      @Field("deviceKey") String deviceKey);

        @GET("?action=event.person.dismiss")
        Call<Person> eventPersonDismiss(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID,
                                        @Query("personID") Integer personID);

        @GET("?action=event.person.voucher")
        Call<JsonResponse> getVoucher(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        /**
         * Sends only the username and no token, so it can run before any user is authenticated.
         */
        @GET("?action=person.verifyAccount")
        Call<JsonResponse> verifyAccount(@Query("username") String username);
    }
}
