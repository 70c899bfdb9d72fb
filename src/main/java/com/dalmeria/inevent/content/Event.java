package com.dalmeria.inevent.content;

import android.content.Context;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.EventService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.json.JSONObject;

/**
 * An event of the company, stored with the server's eventID as its key. The one chosen in the
 * session is also kept in the preferences as the JSON that toString writes.
 */
public class Event extends AbstractModel {

	/** An ad shown in the notifications flow. */
	public static class Advertisement {
		private int adID;
		private String image;
		public boolean alreadySeen = false;

		public Advertisement() {
		}

		public void setAdID(int adID) {
			this.adID = adID;
		}

		public String getImage() {
			return image;
		}

		public void setImage(String image) {
			this.image = image;
		}
	}

	@DatabaseField(id = true)
	private int eventID;
	@DatabaseField
	private String name;
	@DatabaseField
	private String nickname;
	/** Epoch seconds, as the server sends them. */
	@DatabaseField
	private String dateBegin;
	@DatabaseField
	private String dateEnd;
	/** Epoch seconds of the last day of access; empty or 0 means no limit. */
	@DatabaseField
	private String accessEnd;
	@DatabaseField
	private String address;
	@DatabaseField
	private String cover;
	@DatabaseField
	private boolean presential;
	@DatabaseField
	private boolean filled;
	@DatabaseField
	private boolean automaticEnrollment;
	@DatabaseField
	private String ticketURL;
	@DatabaseField
	private String ebEventID;
	@DatabaseField
	private String enrollmentFormUrl;

	private List<Person> people = new ArrayList<>();
	private List<Speaker> speakers = new ArrayList<>();

	public Event() {
	}

	public Event(JSONObject json) {
		this(new JsonParser().parse(json.toString()).getAsJsonObject());
	}

	/**
	 * eventID must be numeric; flags are "1"/"0".
	 */
	public Event(JsonObject json) {
		eventID = Integer.parseInt(getWithEH(json, "eventID"));
		name = getWithEH(json, "name");
		nickname = getWithEH(json, "nickname");
		dateBegin = getWithEH(json, "dateBegin");
		dateEnd = getWithEH(json, "dateEnd");
		accessEnd = getWithEH(json, "accessEnd");
		address = getWithEH(json, "address");
		cover = getWithEH(json, "cover");
		presential = getWithEH(json, "presential").equals("1");
		filled = getWithEH(json, "filled").equals("1");
		automaticEnrollment = getWithEH(json, "automaticEnrollment").equals("1");
		ticketURL = getWithEH(json, "ticketURL");
		ebEventID = getWithEH(json, "ebEventID");
		enrollmentFormUrl = getWithEH(json, "enrollmentFormUrl");
	}

	/**
	 * The JSON that Event(JSONObject) reads back.
	 */
	@Override
	public String toString() {
		JsonObject json = new JsonObject();
		json.addProperty("eventID", eventID);
		json.addProperty("name", name);
		json.addProperty("nickname", nickname);
		json.addProperty("dateBegin", dateBegin);
		json.addProperty("dateEnd", dateEnd);
		json.addProperty("accessEnd", accessEnd);
		json.addProperty("address", address);
		json.addProperty("cover", cover);
		json.addProperty("presential", presential ? "1" : "0");
		json.addProperty("filled", filled ? "1" : "0");
		json.addProperty("automaticEnrollment", automaticEnrollment ? "1" : "0");
		json.addProperty("ticketURL", ticketURL);
		json.addProperty("ebEventID", ebEventID);
		json.addProperty("enrollmentFormUrl", enrollmentFormUrl);
		return json.toString();
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onEventListSave(EventService.EventListSaveEvent ev) {
		if (ev.context != null && ev.response != null && ev.response.body() != null) {
			for (Event event : ev.response.body()) {
				event.saveToBD(ev.context);
			}
		}
	}

	public void saveToBD(Context context) {
		try {
			ContentHelper.getDbHelper(context).getEventDao().createOrUpdate(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the stored people bound to this event, by name; with onlyDownloaded, only those of
	 * the networking download.
	 */
	public void populatePeople(DatabaseHelper dh, boolean onlyDownloaded) throws SQLException {
		QueryBuilder<PersonEvent, Integer> personEvents = dh.getPersonEventDao().queryBuilder();
		personEvents.where().eq(PersonEvent.EVENT_ID_FIELD_NAME, eventID);
		QueryBuilder<Person, Integer> query = dh.getPersonDao().queryBuilder();
		if (onlyDownloaded)
			query.where().eq("downloaded", true);
		query.orderBy("name", true);
		people = query.join(personEvents).distinct().query();
	}

	/** Loads the stored speakers bound to this event, by name. */
	public void populateSpeakers(DatabaseHelper dh) throws SQLException {
		QueryBuilder<SpeakerEvent, Integer> speakerEvents = dh.getSpeakerEventDao().queryBuilder();
		speakerEvents.where().eq(SpeakerEvent.EVENT_ID_FIELD_NAME, eventID);
		QueryBuilder<Speaker, Integer> query = dh.getSpeakerDao().queryBuilder();
		query.orderBy("name", true);
		speakers = query.join(speakerEvents).distinct().query();
	}

	//<editor-fold desc="legacy requests">
	/** Answers data[] with the ads of the event. */
	public void getAds(DefAPI api) {
		HttpClientHelper helper = new HttpClientHelper(DefAPI.HOST);
		helper.addParamForGet("action", "ad.find");
		helper.addParamForGet("eventID", String.valueOf(eventID));
		api.newRequest(helper, DefAPI.GET, api.getDelegateReceiver());
	}

	/** Answers data[] with the event's feedback questions; empty when there are none. */
	public static void getFeedback(int eventID, String tokenID, DefAPI api) {
		HttpClientHelper helper = new HttpClientHelper(DefAPI.HOST);
		helper.addParamForGet("action", "feedback.find");
		helper.addParamForGet("tokenID", tokenID);
		helper.addParamForGet("eventID", String.valueOf(eventID));
		helper.addParamForGet("selection", "event");
		api.newRequest(helper, DefAPI.GET, api.getDelegateReceiver());
	}

	/** Answers data[] with every networking person of the event, with their tags. */
	public void getPeople(String tokenID, DefAPI api) {
		HttpClientHelper helper = new HttpClientHelper(DefAPI.HOST);
		helper.addParamForGet("action", "event.person.find");
		helper.addParamForGet("selection", "downloaded");
		helper.addParamForGet("tokenID", tokenID);
		helper.addParamForGet("eventID", String.valueOf(eventID));
		api.newRequest(helper, DefAPI.GET, api.getDelegateReceiver());
	}

	/** Answers data[] with a page of 20 news of the event from offset. */
	public void news(String selection, String tokenID, int offset, DefAPI api) {
		HttpClientHelper helper = new HttpClientHelper(DefAPI.HOST);
		helper.addParamForGet("action", "news.find");
		helper.addParamForGet("selection", selection);
		helper.addParamForGet("tokenID", tokenID);
		helper.addParamForGet("eventID", String.valueOf(eventID));
		helper.addParamForGet("limit", "20");
		helper.addParamForGet("offset", String.valueOf(offset));
		api.newRequest(helper, DefAPI.GET, api.getDelegateReceiver());
	}
	//</editor-fold>

	//<editor-fold desc="dates">
	/** Milliseconds. */
	public long getDateBeginTS() {
		return parseLong(dateBegin, 0) * 1000L;
	}

	public long getDateEndTS() {
		return parseLong(dateEnd, 0) * 1000L;
	}

	public LocalDate getDateBeginLD() {
		return new LocalDate(getDateBeginTS(), DateTimeZone.UTC);
	}

	public LocalDate getDateEndLD() {
		return new LocalDate(getDateEndTS(), DateTimeZone.UTC);
	}

	/** Null when the event sets no access limit. */
	public LocalDate getAccessEndLD() {
		long accessEndTS = parseLong(accessEnd, 0) * 1000L;
		return accessEndTS > 0 ? new LocalDate(accessEndTS, DateTimeZone.UTC) : null;
	}
	//</editor-fold>

	//<editor-fold desc="getters and setters">
	public int getEventID() {
		return eventID;
	}

	public void setEventID(int eventID) {
		this.eventID = eventID;
	}

	public String getName() {
		return name;
	}

	public String getNickname() {
		return nickname;
	}

	public String getDateBegin() {
		return dateBegin;
	}

	public String getDateEnd() {
		return dateEnd;
	}

	public String getAddress() {
		return address;
	}

	public String getCover() {
		return cover;
	}

	public boolean isPresential() {
		return presential;
	}

	public boolean isFilled() {
		return filled;
	}

	public boolean isAutomaticEnrollment() {
		return automaticEnrollment;
	}

	public String getTicketURL() {
		return ticketURL;
	}

	public String getEbEventID() {
		return ebEventID;
	}

	public String getEnrollmentFormUrl() {
		return enrollmentFormUrl;
	}

	public List<Person> getPeople() {
		return people;
	}

	public List<Speaker> getSpeakers() {
		return speakers;
	}
	//</editor-fold>
}
