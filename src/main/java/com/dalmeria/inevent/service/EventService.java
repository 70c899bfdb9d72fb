/*
 * Connects an EventBus to the event-related HTTP API. Request objects (the Load, Find and Enroll
 * classes) are posted on the bus, and the ASYNC @Subscribe handlers here turn each one into a
 * Retrofit call built from the Calls interface. Each call's outcome is posted back on the same
 * bus, either as a result object wrapping the raw Response or as an EventErrorEvent holding the
 * Throwable. The handlers for a single event, the event list, badges and the tool also post an
 * InEvent.UnauthorizedEvent on HTTP 401, before the result. Result objects carry the response
 * whatever its status code, so subscribers must check it themselves.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Badge;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.EventTool;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.NetworkHelper;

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

/**
 * Keeps no per-request state: every handler reads all its inputs from the posted request object
 * and captures that object in its callback.
 */
public class EventService {

    /**
     * Posted by onFindPlaceholders only when the server answered, because that handler drops
     * network failures.
     */
    public static class PlaceholdersLoadedEvent {
        public Response<List<JsonResponse>> response = null;
        public PlaceholdersLoadedEvent(Response<List<JsonResponse>> response) {
            this.response = response;
        }
    }

    /**
     * The handler reads the token and event ID without null checks, so both user and event must be
     * set.
     */
    public static class FindPlaceholdersEvent {
        public Person user = null;
        public Event event = null;
        public FindPlaceholdersEvent(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    public static class EventPrinterLoaded {
        public Response<EventPrinter> response = null;
        public EventPrinterLoaded(Response<EventPrinter> response) {
            this.response = response;
        }
    }

    /**
     * Answered only by EventPrintedLabelsLoaded. A network failure posts nothing, so a subscriber
     * waiting for a result gets none.
     */
    public static class LoadPrintedLabels {
        public Person user = null;
        public Event event = null;
        public LoadPrintedLabels(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    public static class EventPrintedLabelsLoaded {
        public Response<JsonResponse> response = null;
        public EventPrintedLabelsLoaded(Response<JsonResponse> response) {
            this.response = response;
        }
    }

    /**
     * Answered by EventPrinterLoaded or EventErrorEvent. Both user and event must be non-null.
     */
    public static class LoadEventPrinter {
        public Person user = null;
        public Event event = null;
        public LoadEventPrinter(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    /**
     * accessCode goes in the form body; a null value is left out of the form by Retrofit.
     */
    public static class EnrollPersonEvent {
        public Person user = null;
        public Event event = null;
        public String accessCode = null;
        public EnrollPersonEvent(Person user, Event event, String accessCode) {
            this.user = user;
            this.event = event;
            this.accessCode = accessCode;
        }
    }

    /**
     * Shared by both enroll paths, so a subscriber cannot tell whether an access-code or a form
     * enrollment produced it.
     */
    public static class PersonEnrolledEvent {
        public Response<Person> response = null;
        public PersonEnrolledEvent(Response<Person> response) {
            this.response = response;
        }
    }

    public static class EnrollFormPersonEvent {
        public String tokenID = null;
        public Event event = null;
        public String name = null;
        public String email = null;
        public String password = null;
        public String role = null;
        public String company = null;
        /**
         * Leaves tokenID null, so Retrofit omits the tokenID query parameter and the enrollment is
         * sent without a session token.
         */
        public EnrollFormPersonEvent(Event event, String name, String email, String password, String role, String company) {
            this.event = event;
            this.name = name;
            this.email = email;
            this.password = password;
            this.role = role;
            this.company = company;
        }

        public EnrollFormPersonEvent(String tokenID, Event event, String name, String email, String password, String role, String company) {
            this.tokenID = tokenID;
            this.event = event;
            this.name = name;
            this.email = email;
            this.password = password;
            this.role = role;
            this.company = company;
        }
    }

    public static class LoadTagsEvent {
        public Person user = null;
        public Event event = null;
        public LoadTagsEvent(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    /**
     * Posted for any HTTP status; the tag handler never posts UnauthorizedEvent, even on 401.
     */
    public static class TagListEvent {
        public Response<List<Tag>> response = null;
        public TagListEvent(Response<List<Tag>> response) {
            this.response = response;
        }
    }

    /**
     * Only event is needed for the request. context is not used by the call and is handed on
     * unchanged in EventToolSaveEvent.
     */
    public static class LoadEventTool {
        public Event event = null;
        public Context context = null;
        public LoadEventTool(Event event, Context context) {
            this.event = event;
            this.context = context;
        }
    }

    /**
     * Pairs the tool response with the Context taken from the originating LoadEventTool.
     */
    public static class EventToolSaveEvent {
        public Response<EventTool> response = null;
        public Context context = null;
        public EventToolSaveEvent(Response<EventTool> response, Context context) {
            this.response = response;
            this.context = context;
        }
    }

    /**
     * Both user and event must be non-null, since onLoadBadges reads the token without checking.
     */
    public static class LoadBadgesEvent {
        public Person user = null;
        public Event event;
        public LoadBadgesEvent(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    public static class BadgeListEvent {
        public Response<List<Badge>> response = null;
        public BadgeListEvent(Response<List<Badge>> response) {
            this.response = response;
        }
    }

    public static class BadgeListSaveEvent {
        public Response<List<Badge>> response = null;
        public Context context = null;
        public BadgeListSaveEvent(Response<List<Badge>> response, Context context) {
            this.response = response;
            this.context = context;
        }
    }

    /**
     * Every filter is optional: null fields become null query values, which Retrofit leaves out of
     * the URL. dateBegin and dateEnd are numbers that get sent as decimal strings.
     */
    public static class LoadEventsEvent {
        public Person user = null;
        public String name = null;
        public Long dateBegin = null;
        public Long dateEnd = null;
        public Integer limit = null;
        public Integer offset = null;

        public LoadEventsEvent(Person user, String name, Long dateBegin, Long dateEnd, Integer limit, Integer offset) {
            this.user = user;
            this.name = name;
            this.dateBegin = dateBegin;
            this.dateEnd = dateEnd;
            this.limit = limit;
            this.offset = offset;
        }
    }

    public static class EventListEvent {
        public Response<List<Event>> response = null;
        public EventListEvent(Response<List<Event>> response) {
            this.response = response;
        }
    }

    public static class EventListSaveEvent {
        public Response<List<Event>> response = null;
        public Context context = null;
        public EventListSaveEvent(Response<List<Event>> response, Context context) {
            this.response = response;
            this.context = context;
        }
    }

    /**
     * Result of onLoadEvent, posted after any UnauthorizedEvent for the same response.
     */
    public static class EventLoaded {
        public Response<Event> response = null;
        public EventLoaded(Response<Event> response) {
            this.response = response;
        }
    }

    /**
     * Posted by most handlers on network or conversion failure, with no link to the request. A
     * subscriber cannot tell which call failed.
     */
    public static class EventErrorEvent {
        public Throwable throwable = null;
        public EventErrorEvent(Throwable throwable) {
            this.throwable = throwable;
        }
    }

    /**
     * user may be null, in which case the call is made without a token. event must be non-null.
     */
    public static class LoadEvent {
        public Person user = null;
        public Event event = null;
        public LoadEvent(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    /**
     * Each path is only a query string appended to the base URL of the Retrofit instance from
     * NetworkHelper. The action parameter selects the server operation, tokenID and eventID travel
     * as query parameters, and the POSTs carry their remaining data as form fields.
     */
    public interface Calls {

        @GET("?action=placeholder.find")
        Call<List<JsonResponse>> findPlaceholders(@Query("tokenID") String token, @Query("eventID") Integer eventID);

        /**
         * Binds the token's person to the event using an access code.
         */
        @POST("?action=event.person.bind")
        @FormUrlEncoded
        Call<Person> enroll(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Field("accessCode") String accessCode);

        /**
         * Same action as enroll; the server is told apart only by the different form fields sent.
         */
        @POST("?action=event.person.bind")
        @FormUrlEncoded
        Call<Person> enrollForm(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID,
                @Field("name") String name, @Field("email") String email,
                @Field("password") String password, @Field("role") String role,
                @Field("company") String company, @Field("invite") String invite);

        @GET("?action=event.person.printed")
        Call<JsonResponse> getPrintedLabels(@Query("tokenID") String token, @Query("eventID") Integer eventID);

        @GET("?action=event.printer.get")
        Call<EventPrinter> getPrinter(@Query("tokenID") String token, @Query("eventID") Integer eventID);

        /**
         * selection=all is fixed in the path, so the caller cannot narrow the tag list.
         */
        @GET("?action=tag.find&selection=all")
        Call<List<Tag>> getTags(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        /**
         * Sends no tokenID, unlike every other call here.
         */
        @GET("?action=event.tool.get")
        Call<EventTool> getTool(@Query("eventID") Integer eventID);

        /**
         * selection, order and companyID are fixed in the path. Only the six parameters below
         * vary, and null ones are dropped.
         */
        @GET("?action=company.event.find&selection=best-fit&order=dateBegin&companyID=1002")
        Call<List<Event>> find(@Query("tokenID") String tokenID,
                               @Query("name") String term,
                               @Query("dateBegin") String dateBegin,
                               @Query("dateEnd") String dateEnd,
                               @Query("limit") Integer limit,
                               @Query("offset") Integer offset);

        @GET("?action=person.badge.find")
        Call<List<Badge>> findBadges(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        @GET("?action=event.get")
        Call<Event> get(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);
    }

    /**
     * Created once in the constructor and used by every handler. It is public, so callers can also
     * issue these requests directly and bypass the bus.
     */
    public Calls calls = null;

    /**
     * These three objects are only registered on the bus and are not read again in this class.
     */
    private Event event;
    private Badge badge;
    private EventTool eventTool;
    private EventBus bus;

    public EventService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(EventService.Calls.class);
        this.event = new Event();
        this.badge = new Badge();
        this.eventTool = new EventTool();
        this.bus.register(this.event);
        this.bus.register(this.badge);
        this.bus.register(this.eventTool);
    }

    /**
     * ASYNC mode runs this on an EventBus background thread. enqueue returns at once, and the
     * result is delivered later through the callback.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEvent(final LoadEvent e) {
        // Stays null for an anonymous request; Retrofit then omits tokenID from the query.
        String tokenID = null;

        if (e.user != null) {
            tokenID = e.user.getTokenID();
        }

        calls.get(tokenID, e.event.getEventID())
                .enqueue(new Callback<Event>() {
                    @Override
                    public void onResponse(Call<Event> call, Response<Event> response) {
                        // Flags the expired or missing session first, then still posts the
                        // response so that waiting subscribers are released.
                        if (response.code() == 401) {
                            bus.post(new InEvent.UnauthorizedEvent());
                        }

                        bus.post(new EventLoaded(response));
                    }
                    @Override
                    public void onFailure(Call<Event> call, Throwable t) {
                        // Covers network errors and body conversion errors, not HTTP error
                        // statuses, which arrive in onResponse.
                        bus.post(new EventErrorEvent(t));
                    }
                });
    }

    /**
     * Converts the optional Long date bounds to strings and forwards the name, limit and offset
     * unchanged.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEvents(final LoadEventsEvent e) {
        String tokenID = null;
        String dateBegin = null;
        String dateEnd = null;

        if (e.user != null) {
            tokenID = e.user.getTokenID();
        }

        // A begin bound of 5L becomes "5" here. When the bound is null, dateBegin stays null and
        // is not sent.
        if (e.dateBegin != null) {
            dateBegin = String.valueOf(e.dateBegin);
        }

        if (e.dateEnd != null) {
            dateEnd = String.valueOf(e.dateEnd);
        }

        calls.find(tokenID, e.name, dateBegin, dateEnd, e.limit, e.offset)
                .enqueue(new Callback<List<Event>>() {
                    @Override
                    public void onResponse(Call<List<Event>> call, Response<List<Event>> response) {
                        // Same 401 handling as onLoadEvent: the unauthorized signal comes first,
                        // then the list result.
                        if (response.code() == 401) {
                            bus.post(new InEvent.UnauthorizedEvent());
                        }

                        bus.post(new EventListEvent(response));
                    }
                    @Override
                    public void onFailure(Call<List<Event>> call, Throwable t) {
                        bus.post(new EventErrorEvent(t));
                    }
                });
    }

    /**
     * Unlike onLoadEvent, this needs a non-null user, because the token is read directly.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadBadges(final LoadBadgesEvent e) {
        calls.findBadges(e.user.getTokenID(), e.event.getEventID())
                .enqueue(new Callback<List<Badge>>() {
                    @Override
                    public void onResponse(Call<List<Badge>> call, Response<List<Badge>> response) {
                        if (response.code() == 401) {
                            bus.post(new InEvent.UnauthorizedEvent());
                        }

                        bus.post(new BadgeListEvent(response));
                    }
                    @Override
                    public void onFailure(Call<List<Badge>> call, Throwable t) {
                        bus.post(new EventErrorEvent(t));
                    }
                });
    }

    /**
     * Fetches the tool without any token. The 401 check still applies, in case the server demands
     * one.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEventTool(final LoadEventTool event) {
        calls.getTool(event.event.getEventID())
                .enqueue(new Callback<EventTool>() {
                    @Override
                    public void onResponse(Call<EventTool> call, Response<EventTool> response) {
                        if (response.code() == 401) {
                            bus.post(new InEvent.UnauthorizedEvent());
                        }

                        // Hands on the Context from the request so that the subscriber handling
                        // the save has one.
                        bus.post(new EventToolSaveEvent(response, event.context));
                    }
                    @Override
                    public void onFailure(Call<EventTool> call, Throwable t) {
                        bus.post(new EventErrorEvent(t));
                    }
                });
    }

    /**
     * No 401 check here. Unauthorized tag requests surface only as an unsuccessful response inside
     * TagListEvent.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadTags(final LoadTagsEvent event) {
        calls.getTags(event.user.getTokenID(), event.event.getEventID())
                .enqueue(new Callback<List<Tag>>() {
                    @Override
                    public void onResponse(Call<List<Tag>> call, Response<List<Tag>> response) {
                        bus.post(new TagListEvent(response));
                    }
                    @Override
                    public void onFailure(Call<List<Tag>> call, Throwable t) {
                        bus.post(new EventErrorEvent(t));
                    }
                });
    }

    /**
     * Sends the access code as a form field. The response, successful or not, goes out as
     * PersonEnrolledEvent.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEnrollPerson(final EnrollPersonEvent event) {
        calls.enroll(event.user.getTokenID(), event.event.getEventID(), event.accessCode)
                .enqueue(new Callback<Person>() {
                    @Override
                    public void onResponse(Call<Person> call, Response<Person> response) {
                        bus.post(new PersonEnrolledEvent(response));
                    }
                    @Override
                    public void onFailure(Call<Person> call, Throwable t) {
                        bus.post(new EventErrorEvent(t));
                    }
                });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEnrollFormPerson(final EnrollFormPersonEvent event) {
        // event.email is passed twice, once as the email field and again as the invite field.
        // tokenID may be null when the request came from the six-argument constructor.
        calls.enrollForm(event.tokenID, event.event.getEventID(), event.name, event.email,
                event.password, event.role, event.company, event.email)
                .enqueue(new Callback<Person>() {
                    @Override
                    public void onResponse(Call<Person> call, Response<Person> response) {
                        bus.post(new PersonEnrolledEvent(response));
                    }
                    @Override
                    public void onFailure(Call<Person> call, Throwable t) {
                        bus.post(new EventErrorEvent(t));
                    }
                });
    }

    /**
     * Loads the printer settings for the event. There is no 401 check, so the status must be read
     * from EventPrinterLoaded.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadPrinter(final LoadEventPrinter e) {
        calls.getPrinter(e.user.getTokenID(), e.event.getEventID())
            .enqueue(new Callback<EventPrinter>() {
                @Override
                public void onResponse(Call<EventPrinter> call, Response<EventPrinter> response) {
                    bus.post(new EventPrinterLoaded(response));
                }
                @Override
                public void onFailure(Call<EventPrinter> call, Throwable t) {
                    bus.post(new EventErrorEvent(t));
                }
            });
    }

    /**
     * Only an answered request posts a result. Network failures reach no subscriber, not even as
     * an EventErrorEvent.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetPrintedLabels(final LoadPrintedLabels e) {
        calls.getPrintedLabels(e.user.getTokenID(), e.event.getEventID())
                .enqueue(new Callback<JsonResponse>() {
                    @Override
                    public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                        bus.post(new EventPrintedLabelsLoaded(response));
                    }
                    @Override
                    public void onFailure(Call<JsonResponse> call, Throwable t) {
                        // Failures are ignored here.
                    }
                });
    }

    /**
     * Looks up placeholders for the event. As with printed labels, only answered requests post a
     * result.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFindPlaceholders(final FindPlaceholdersEvent e) {
        calls.findPlaceholders(e.user.getTokenID(), e.event.getEventID())
            .enqueue(new Callback<List<JsonResponse>>() {
                @Override
                public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                    bus.post(new PlaceholdersLoadedEvent(response));
                }
                @Override
                public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                    // Failures are ignored here.
                }
            });
    }
}
