/*
 * Turns requests posted on an EventBus into Retrofit calls against an action-based HTTP API for
 * feed posts and their comments, then posts each outcome back on the same bus as a result or error
 * event. Each request is a nested event class paired with a subscriber method, and most
 * subscribers run on ThreadMode.ASYNC and enqueue their call, so results come from Retrofit
 * callbacks. Creating a post takes two passes of one FeedProcessEvent: with process set, it goes
 * to onProcessFileForFeed and optionally through a file upload handled via FileService events;
 * with process cleared, onCreateFeed sends it. The preview request is a sticky subscriber, and its
 * results are posted as sticky events that replace the previous one of the same class.
 */
package com.dalmeria.inevent.service;

import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.adapter.FeedAdapter;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.FeedComment;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.abstractions.AbstractService;
import com.dalmeria.inevent.service.abstractions.ErrorEvent;
import com.dalmeria.inevent.service.abstractions.ListEvent;
import com.dalmeria.inevent.service.abstractions.NetworkListEvent;
import com.dalmeria.inevent.service.abstractions.SimpleEntityEvent;
import com.google.gson.JsonObject;

import java.io.File;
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

public class FeedService extends AbstractService {


	/**
	 * One Feed instance per service, created with the service and registered on the bus in the
	 * constructor; no other code in this class reads it.
	 */
	private Feed feed = new Feed();

	public FeedService(EventBus bus, Context context) {
		// The Calls interface is handed to the base constructor with the bus and context; every
		// subscriber below obtains its proxy through getCalls(Calls.class).
		super(bus, Calls.class, context);
		// EventBus rejects registering an object without @Subscribe methods and registering the
		// same object twice, so this line relies on Feed declaring subscribers and on each service
		// owning a fresh instance.
		bus.register(feed);
	}

	public interface Calls {
		@FormUrlEncoded @POST("?action=feed.create")
		public Call<Feed> create(@Query("tokenID") String tokenID, @Query("companyID") Integer companyId, @Query("eventID") Integer eventID, @Field("title") String title, @Field("text") String text, @Field("picture") String picture, @Field("video") String video, @Field("externalUrl") String externalUrl, @Field("actionTitle") String actionTitle, @Field("actionUrl") String actionUrl);
		@GET("?action=feed.get")
		public Call<Feed> get(@Query("tokenID") String tokenID, @Query("feedID") Integer feedID);
		/**
		 * feed.find is shared with findFromEvent; the two differ only in sending companyID or
		 * eventID as the scope.
		 */
		@GET("?action=feed.find")
		public Call<List<Feed>> findFromCompany(@Query("tokenID") String tokenID, @Query("companyID") Integer companyID,@Query("selection") String selection, @Query("limit") Integer limit, @Query("offset") Integer offset);
		@GET("?action=feed.find")
		public Call<List<Feed>> findFromEvent(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID,@Query("selection") String selection, @Query("limit") Integer limit, @Query("offset") Integer offset);
		@GET("?action=feed.preview")
		public Call<JsonObject> loadPreview(@Query("tokenID") String tokenID, @Query("url") String url);
		@FormUrlEncoded @POST("?action=feed.comment.create")
		public Call<FeedComment> createComment(@Query("tokenID") String tokenID, @Query("feedID") Integer feedID,@Field("text") String text);
		@GET("?action=feed.comment.find")
		public Call<List<FeedComment>> findComments(@Query("tokenID") String tokenID, @Query("feedID") Integer feedID, @Query("limit") Integer limit, @Query("offset") Integer offset);
		/**
		 * key travels as a query and the integer value in the form body; onApproveFeed passes both
		 * through unchanged.
		 */
		@FormUrlEncoded @POST("?action=feed.edit")
		public Call<Feed> edit(@Query("tokenID") String tokenID, @Query("feedID") Integer feedID, @Query("key") String key, @Field("value") Integer value);
		@GET("?action=feed.report")
		public Call<List<Feed>> report(@Query("tokenID") String tokenID, @Query("feedID") Integer feedID);
		@GET("?action=feed.comment.report")
		public Call<List<FeedComment>> reportComment(@Query("tokenID") String tokenID, @Query("feedCommentID") Integer feedCommentID);
		@GET("?action=feed.comment.remove")
		public Call<List<FeedComment>> removeComment(@Query("tokenID") String tokenID, @Query("feedCommentID") Integer feedCommentID);

	}

	/**
	 * Carries one post through creation; the same class is posted twice, and the process flag
	 * tells the two subscribers which pass it is.
	 */
	public static class FeedProcessEvent {

		/**
		 * Chooses the Calls.create field that receives extra: picture goes to picture, video to
		 * video, and none to externalUrl.
		 */
		public enum TYPE{
			video,
			picture,
			none;
		};

		public String tokenID = null;
		public String title = null;
		public String text = null;
		/**
		 * For picture and video posts it is replaced by the uploaded file's URL; for none it is
		 * sent as the external URL.
		 */
		public String extra = null;

		/**
		 * Filled only after a video upload, from the upload response, and sent as the picture
		 * field of the post.
		 */
		public String thumbnail = null;
		public FeedProcessEvent.TYPE type = FeedProcessEvent.TYPE.none;
		/**
		 * Non-null means the post needs an upload first; it is cleared once the upload has
		 * finished.
		 */
		public File file = null;
		public String actionTitle = null;
		public String actionUrl = null;
		/**
		 * Null makes onCreateFeed send companyID 1002 and no eventID; otherwise only this event's
		 * ID is sent.
		 */
		public Event event = null;

		/**
		 * True on the first pass, handled by onProcessFileForFeed; false on the second, handled by
		 * onCreateFeed. Both subscribers receive every post of this class and check the flag.
		 */
		public boolean process = true;

		public Context context;

		/**
		 * thumbnail is not a parameter and process starts true, so a new instance always begins on
		 * the first pass.
		 */
		public FeedProcessEvent(String tokenID, String title, String text, String extra, FeedProcessEvent.TYPE type, String actionTitle, String actionUrl, File file, Event event, Context context) {
			super();
			this.tokenID = tokenID;
			this.title = title;
			this.text = text;
			this.extra = extra;
			this.type = type;
			this.actionTitle = actionTitle;
			this.actionUrl = actionUrl;
			this.file = file;
			this.event = event;

			this.context = context;
		}

	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onProcessFileForFeed(FeedProcessEvent ev) {
		if (ev.process)
		{
			Log.d("FeedService", "onProcessFileForFeed begin");
			// The upload event carries this same object as its extra; onFileForFeedProcessed and
			// onFileForFeedError use that reference to recognize uploads that belong to a feed
			// post.
			if(ev.file != null){
				Log.d("FeedService", "onProcessFileForFeed needs upload");
				getBus().post(new FileService.UploadFileEvent(ev.tokenID, ev.file, ev, ev.context));
			}else{
				// With no file to upload, a copy with the flag cleared is posted, which routes it
				// straight to onCreateFeed. The received object keeps its flag: onCreateFeed gets it
				// at the same time on another thread and must still ignore it.
				FeedProcessEvent create = new FeedProcessEvent(ev.tokenID, ev.title, ev.text, ev.extra, ev.type, ev.actionTitle, ev.actionUrl, null, ev.event, ev.context);
				create.process = false;
				getBus().post(create);
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onFileForFeedProcessed(FileService.FileUploadedEvent ev) {
		// Every finished upload reaches this method, so uploads started for other purposes are
		// ignored by the type check.
		if(ev.extra instanceof FeedProcessEvent){
			Log.d("FeedService", "onProcessFileForFeed uploaded!");
			// A null upload response is reported as a failed creation and the post goes no
			// further.
			if(ev.response == null){
				getBus().post(new FeedCreateErrorEvent());
			}else{
				// The original object is changed in place and posted again: process false sends it
				// to onCreateFeed, and clearing file records that the upload is done.
				FeedProcessEvent fpe = (FeedProcessEvent) ev.extra;
				fpe.process = false;
				fpe.file = null;
				fpe.extra = ev.response.self.get("url").getAsString();

				// Picture posts use the uploaded URL itself as their picture, so only videos read
				// a separate thumbnail from the response.
				if(fpe.type == FeedProcessEvent.TYPE.video)
					fpe.thumbnail = ev.response.self.get("thumbnail").getAsString();

				Log.d("FeedService", "onProcessFileForFeed url = "+fpe.extra);
				getBus().post(fpe);
			}
		}
	}

	/**
	 * Reports a feed creation error only for upload errors whose extra is a FeedProcessEvent.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onFileForFeedError(FileService.FileUploadErrorEvent ev) {
		if(ev.extra instanceof FeedProcessEvent)
			getBus().post(new FeedCreateErrorEvent());
	}


	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onCreateFeed(FeedProcessEvent ev) {
		if(!ev.process)
		{
			Log.d("FeedService", "onCreateFeed begin");
			Calls calls = getCalls(Calls.class);
			// Example: a picture post for event 7 with uploaded URL U sends companyID null,
			// eventID 7, picture U, video null, externalUrl null. A video post with no event sends
			// companyID 1002, eventID null, picture thumbnail, video U. A none post sends picture
			// thumbnail (normally null) and externalUrl extra.
			Call<Feed> call = calls.create(
					ev.tokenID, 
					ev.event == null ? 1002 : null, 
							ev.event == null ? null : ev.event.getEventID(), 
									ev.title, ev.text, 
									(ev.type == FeedProcessEvent.TYPE.picture) ? ev.extra : ev.thumbnail, 
											(ev.type == FeedProcessEvent.TYPE.video) ? ev.extra : null, 
													(ev.type == FeedProcessEvent.TYPE.none) ? ev.extra : null, 
															ev.actionTitle, ev.actionUrl);
			// Any HTTP response, error codes included, becomes a FeedCreatedEvent; only a call
			// that fails to complete produces FeedCreateErrorEvent.
			call.enqueue(new Callback<Feed>() {
				@Override
				public void onResponse(Call<Feed> call, Response<Feed> response) {
					Log.d("FeedService", "onResponse");	
					Log.d("FeedService", response.message());
					Log.d("FeedService", String.valueOf(response.code()));
					getBus().post(new FeedCreatedEvent(response));
				}

				@Override 
				public void onFailure(Call<Feed> call, Throwable t) {
					Log.d("FeedService", "onFailure");
					Log.d("FeedService", String.valueOf(t.getMessage()));
					getBus().post(new FeedCreateErrorEvent());
				}
			});
		}
	}

	//XXX LOAD FEED

	public static class LoadFeedListEvent extends NetworkListEvent{

		public Person user = null;
		public Event event = null;
		public Context context = null;
		public Integer companyId = null;

		/**
		 * Private, so instances come from the two factories, which set exactly one of event or
		 * companyId.
		 */
		private LoadFeedListEvent(Person user, Event event, Integer companyId, Integer limit, Integer offset, Context context) {
			super(limit, offset);
			this.user = user;
			this.event = event;
			this.companyId = companyId;
			this.context = context;
		}

		/**
		 * Only the event-scoped load keeps a context, which onLoadFeed needs for the staff check.
		 */
		public static LoadFeedListEvent buildLoadFromEvent(Person p, Event event, Integer limit, Integer offset, Context context){
			return new LoadFeedListEvent(p, event, null, limit, offset, context);
		}
		/**
		 * The context is null here, so a company-scoped load keeps the approved+me selection even
		 * for staff users.
		 */
		public static LoadFeedListEvent buildLoadFromCompany(Person p, Integer companyId, Integer limit, Integer offset){
			return new LoadFeedListEvent(p, null, companyId, limit, offset, null);
		}
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onLoadFeed(final LoadFeedListEvent loadFeedEvent) {
		String tokenID = null;
		// A null user leaves tokenID null, which Retrofit omits, and keeps this default selection.
		String selection = "approved+me";
		if(loadFeedEvent.user != null){
			tokenID = loadFeedEvent.user.getTokenID();
			// Staff users get every post, not only approved ones and their own; the check runs
			// only when a context is present.
			if(loadFeedEvent.context != null && loadFeedEvent.user.isStaff(loadFeedEvent.context)){
				selection = "all";
			}
		}

		Calls calls = getCalls(Calls.class);

		Callback<List<Feed>> feedListCallback = new Callback<List<Feed>>() {
			@Override
			public void onResponse(Call<List<Feed>> call, Response<List<Feed>> response) {
				// A 401 posts UnauthorizedEvent and still falls through to post the list event
				// with that response.
				if(response.code() == 401){
					getBus().post(new InEvent.UnauthorizedEvent());
				}
				// Example: limit 20 with offset 0 gives append false, which replaces the list;
				// offset 20 gives append true, which adds the page to the end.
				getBus().post(new FeedListEvent(response).setAppend(loadFeedEvent.offset > 0));
			}
			
			@Override
			public void onFailure(Call<List<Feed>> call, Throwable t) {
				getBus().post(new FeedErrorEvent(t));
			}
		};
		// A null event means a company-scoped request using companyId; otherwise the event's ID
		// scopes the search.
		if(loadFeedEvent.event == null)
			calls.findFromCompany(tokenID, loadFeedEvent.companyId, selection, loadFeedEvent.limit, loadFeedEvent.offset).enqueue(feedListCallback);
		else
			calls.findFromEvent(tokenID, loadFeedEvent.event.getEventID(), selection, loadFeedEvent.limit, loadFeedEvent.offset).enqueue(feedListCallback);
	}


	//XXX GET FEED

	public static class GetFeedEvent extends NetworkListEvent{

		public Person user = null;
		public Feed feed = null;

		public GetFeedEvent(Person user, Feed feed) {
			// The limit and offset are fixed at 20 and 0; onGetFeed sends only the token and feed
			// ID.
			super(20, 0);
			this.user = user;
			this.feed = feed;
		}
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onGetFeed(final GetFeedEvent ev) {
		Calls calls = getCalls(Calls.class);
		// user and feed are dereferenced right away, so both must be non-null.
		calls.get(ev.user.getTokenID(), ev.feed.getFeedID()).enqueue(new Callback<Feed>(){
			@Override
			public void onResponse(Call<Feed> call, Response<Feed> response) {
				// As in onLoadFeed, a 401 is reported and the FeedEvent is still posted.
				if(response.code() == 401){
					getBus().post(new InEvent.UnauthorizedEvent());
				}
				getBus().post(new FeedEvent(response));
			}

			@Override
			public void onFailure(Call<Feed> call, Throwable t) {
				getBus().post(new FeedErrorEvent(t));
			}
		});
	}



	//XXX FEED PREVIEW

	public static class FeedPreviewEvent{

		public String url, tokenID;
		public FeedPreviewEvent(String token, String url) {
			this.tokenID = token;
			this.url = url;
		}
	}

	public static class FeedPreviewSuccessEvent {

		public Response<JsonObject> response;
		public String url;

		public FeedPreviewSuccessEvent(Response<JsonObject> r, String url){
			this.response = r;
			this.url = url;
		}
	}

	public static class FeedPreviewErrorEvent extends ErrorEvent{

		public String url;

		public FeedPreviewErrorEvent(Throwable t, String url) {
			super(t);
			this.url = url;
		}
	}

	/**
	 * Sticky with the default thread mode: it runs on the posting thread, and a sticky preview
	 * request posted before this service registered is delivered at registration. The call itself
	 * is enqueued, so the posting thread does not wait.
	 */
	@Subscribe(sticky = true)
	public void onFeedPreviewEvent(final FeedPreviewEvent ev) {
		Calls calls = getCalls(Calls.class);
		calls.loadPreview(ev.tokenID, ev.url).enqueue(new Callback<JsonObject>(){

			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				// The previous success result is removed from the sticky store of
				// EventBus.getDefault() before the new one is posted, so late subscribers see only
				// the latest preview; url lets them match it to a request.
				FeedPreviewSuccessEvent oldEvent = EventBus.getDefault().getStickyEvent(FeedPreviewSuccessEvent.class);
				if(oldEvent != null){
					EventBus.getDefault().removeStickyEvent(oldEvent);
				}
				getBus().postSticky(new FeedPreviewSuccessEvent(response, ev.url));
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				// Success and error results are separate sticky classes, so posting a new error
				// leaves an earlier success in place.
				FeedPreviewErrorEvent oldEvent = EventBus.getDefault().getStickyEvent(FeedPreviewErrorEvent.class);
				if(oldEvent != null){
					EventBus.getDefault().removeStickyEvent(oldEvent);
				}
				getBus().postSticky(new FeedPreviewErrorEvent(t, ev.url));
			}
		});
	}

	//XXX FEED EVENTS

	public static class FeedListEvent extends ListEvent<Feed> {

		/**
		 * Set only through setFromBd; onLoadFeed leaves it false.
		 */
		public boolean fromBd = false;
		public boolean append = false;

		public FeedListEvent(Response<List<Feed>> response) {
			super(response);
		}

		/**
		 * Both setters return this so they can be chained onto the constructor, as onLoadFeed does
		 * with setAppend.
		 */
		public FeedListEvent setFromBd(boolean fromBd){
			this.fromBd = fromBd;
			return this;
		}
		public FeedListEvent setAppend(boolean a){
			this.append = a;
			return this;
		}
	}

	public static class FeedEvent extends SimpleEntityEvent<Feed> {

		public FeedEvent(Response<Feed> response) {
			super(response);
		}
	}

	public static class FeedListSaveEvent{
		public Response<List<Feed>> response = null;
		public boolean append = false;
		public Context context = null;

		public FeedListSaveEvent(Response<List<Feed>> response, boolean append, Context context){
			this.response = response;
			this.append = append;
			this.context = context;
		}
	}

	/**
	 * Shared by onLoadFeed and onGetFeed failures; it carries the Throwable the callback received.
	 */
	public static class FeedErrorEvent extends ErrorEvent {

		public FeedErrorEvent(Throwable throwable) {
			super(throwable);
		}

	}
	//XXX FEED COMMENT EVENTS

	public static class CreateFeedCommentEvent {

		public Person person = null;
		public Feed feed = null;
		public String text = null;

		public CreateFeedCommentEvent(Person person, Feed feed, String text) {
			super();
			this.person = person;
			this.feed = feed;
			this.text = text;
		}
	}

	public static class FeedCommentCreatedEvent {

		public Response<FeedComment> response = null;	

		public FeedCommentCreatedEvent(Response<FeedComment> response){
			this.response = response;
		}

	}

	public static class LoadFeedCommentsEvent extends NetworkListEvent{

		public Person person = null;
		public Feed feed = null;

		public LoadFeedCommentsEvent(Person person, Feed feed, Integer limit,
				Integer offset) {
			super(limit, offset);
			this.person = person;
			this.feed = feed;
		}

	}

	public static class FeedCommentsLoadedEvent{

		public Response<List<FeedComment>> response = null;

		public FeedCommentsLoadedEvent(Response<List<FeedComment>> response){
			this.response = response;
		}	

	}

	public static class FeedCreatedEvent{

		private Response<Feed> response = null;

		public FeedCreatedEvent(Response<Feed> response){
			this.response = response;
		}	

	}

	public static class FeedCreateErrorEvent{

	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onCreateFeedComment(CreateFeedCommentEvent event){
		Calls calls = getCalls(Calls.class);
		calls.createComment(event.person.getTokenID(), event.feed.getFeedID(), event.text).enqueue(new Callback<FeedComment>(){

			@Override
			public void onResponse(Call<FeedComment> call, Response<FeedComment> response) {
				// Any HTTP response is forwarded as created; the receiver has to read the response
				// code to tell success from rejection.
				getBus().post(new FeedCommentCreatedEvent(response));
			}

			@Override
			public void onFailure(Call<FeedComment> call, Throwable t) {
				// A failed create posts this error with a null call, while a failed comment load
				// passes its call, so a null call marks a create failure.
				getBus().post(new FeedCommentsErrorEvent(null));
			}

		});
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onLoadFeedComments(LoadFeedCommentsEvent event){
		Calls calls = getCalls(Calls.class);
		// limit and offset come from the NetworkListEvent base and are sent as given for paging.
		calls.findComments(event.person.getTokenID(), event.feed.getFeedID(), event.limit, event.offset).enqueue(new Callback<List<FeedComment>>(){

			@Override
			public void onResponse(Call<List<FeedComment>> call, Response<List<FeedComment>> response) {
				getBus().post(new FeedCommentsLoadedEvent(response));
			}

			@Override
			public void onFailure(Call<List<FeedComment>> call, Throwable t) {
				getBus().post(new FeedCommentsErrorEvent(call));
			}

		});
	}

	public static class FeedCommentsErrorEvent{

		public Call<List<FeedComment>> call = null;

		public FeedCommentsErrorEvent(Call<List<FeedComment>> call) {
			this.call = call;
		}

	}

	/**
	 * key names the field being changed and value is its new integer value; neither is checked
	 * before sending.
	 */
	public static class FeedEditEvent{

		public final Person person;
		public final Feed feed;
		public final String key;
		public final Integer value;

		public FeedEditEvent(Person person, Feed feed, String key, Integer value) {
			this.person = person;
			this.feed = feed;
			this.key = key;
			this.value = value;
		}		
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onApproveFeed(FeedEditEvent event){
		Calls calls = getCalls(Calls.class);
		calls.edit(event.person.getTokenID(), event.feed.getFeedID(), event.key, event.value).enqueue(new Callback<Feed>(){

			@Override
			public void onResponse(Call<Feed> call, Response<Feed> response) {
				getBus().post(new FeedEditedEvent(response));
			}

			@Override
			public void onFailure(Call<Feed> call, Throwable t) {
				// BasicFeedNetworkError is shared by the edit, report, comment report and comment
				// removal failures and carries no detail about which request failed.
				getBus().post(new BasicFeedNetworkError());
			}

		});
	}

	public static class FeedEditedEvent {
		public Response<Feed> response = null;

		public FeedEditedEvent(Response<Feed> response) {
			this.response = response;
		}
	}

	public static class BasicFeedNetworkError {

	}

	public static class ReportFeedEvent{

		public final Person person;
		public final Feed feed;

		public ReportFeedEvent(Person person, Feed feed) {
			this.person = person;
			this.feed = feed;
		}		
	}
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onReportFeedEvent(ReportFeedEvent event){
		Calls calls = getCalls(Calls.class);
		// The report request is sent as a GET, and its list response is forwarded unread in
		// FeedReportedEvent.
		calls.report(event.person.getTokenID(), event.feed.getFeedID()).enqueue(new Callback<List<Feed>>(){

			@Override
			public void onResponse(Call<List<Feed>> call, Response<List<Feed>> response) {
				getBus().post(new FeedReportedEvent(response));
			}

			@Override
			public void onFailure(Call<List<Feed>> call, Throwable t) {
				getBus().post(new BasicFeedNetworkError());
			}

		});
	}

	public static class FeedReportedEvent {
		public final Response<List<Feed>> response;

		public FeedReportedEvent(Response<List<Feed>> r) {
			this.response = r;
		}
	}

	public static class ReportFeedCommentEvent{

		public final Person person;
		public final FeedComment feedComment;

		public ReportFeedCommentEvent(Person person, FeedComment feedComment) {
			this.person = person;
			this.feedComment = feedComment;
		}		
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onReportFeedCommentEvent(ReportFeedCommentEvent event){
		Calls calls = getCalls(Calls.class);
		// Same pattern as onReportFeedEvent, keyed by the comment's ID instead of a feed ID.
		calls.reportComment(event.person.getTokenID(), event.feedComment.getFeedCommentID()).enqueue(new Callback<List<FeedComment>>(){

			@Override
			public void onResponse(Call<List<FeedComment>> call, Response<List<FeedComment>> response) {
				getBus().post(new FeedCommentReportedEvent(response));
			}

			@Override
			public void onFailure(Call<List<FeedComment>> call, Throwable t) {
				getBus().post(new BasicFeedNetworkError());
			}

		});
	}

	public static class FeedCommentReportedEvent {
		public final Response<List<FeedComment>> response;

		public FeedCommentReportedEvent(Response<List<FeedComment>>  response) {
			this.response = response;
		}
	}

	public static class RemoveFeedEvent{

		public final Person person;
		public final Feed feed;

		public RemoveFeedEvent(Person person, Feed feed) {
			this.person = person;
			this.feed = feed;
		}		
	}

	public static class FeedRemoveEvent {
		public final Response<List<FeedComment>> response;

		public FeedRemoveEvent(Response<List<FeedComment>> response) {
			this.response = response;
		}
	}

	public static class RemoveFeedCommentEvent{

		public final Person person;
		public final FeedComment feedComment;

		public RemoveFeedCommentEvent(Person person, FeedComment feedComment) {
			this.person = person;
			this.feedComment = feedComment;
		}		
	}
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onRemoveFeedCommentEvent(final RemoveFeedCommentEvent event){
		Calls calls = getCalls(Calls.class);
		calls.removeComment(event.person.getTokenID(), event.feedComment.getFeedCommentID()).enqueue(new Callback<List<FeedComment>>(){

			@Override
			public void onResponse(Call<List<FeedComment>> call, Response<List<FeedComment>> response) {
				getBus().post(new FeedCommentRemovedEvent(response, event.feedComment));
			}

			@Override
			public void onFailure(Call<List<FeedComment>> call, Throwable t) {
				getBus().post(new BasicFeedNetworkError());
			}

		});
	}

	public static class FeedCommentRemovedEvent {
		public final Response<List<FeedComment>> response;
		/**
		 * Holds the comment passed in the request, not anything read from the response, so it is
		 * set even when the server rejected the removal.
		 */
		public final FeedComment removedFeed;

		public FeedCommentRemovedEvent(Response<List<FeedComment>>  response, FeedComment removido) {
			this.response = response;
			this.removedFeed = removido;
		}
	}

	/**
	 * Feed Adapter toggle like response
	 */
	public static class ToggleResponseEvent{
		/**
		 * liked is the new like state and likes the count; holder is the adapter row the response
		 * belongs to.
		 */
		public boolean liked;
		public long likes;
		public FeedAdapter.ViewHolder holder;
		
		public ToggleResponseEvent(boolean liked, long qnt, FeedAdapter.ViewHolder holder) {
			this.liked = liked;
			this.holder = holder;
			this.likes = qnt;
		}
	}


}
