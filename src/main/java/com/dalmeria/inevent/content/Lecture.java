package com.dalmeria.inevent.content;

import android.content.Context;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * An activity of the event's schedule (the server's "activity"), stored with its activityID as
 * the key. Its tags, questions and enrollments are kept as the JSON arrays the server sends.
 */
public class Lecture extends SortableModel {

	/** One person's enrollment in the activity. */
	public static class Enrollment {
		private String enrollmentID;
		private int personID;
		private String present;

		public Enrollment(JsonObject json) {
			enrollmentID = getWithEH(json, "enrollmentID");
			personID = Integer.parseInt(getWithEH(json, "personID"));
			present = getWithEH(json, "present");
		}

		public String getEnrollmentID() {
			return enrollmentID;
		}

		public String getPresent() {
			return present;
		}

		public void setPresent(String present) {
			this.present = present;
		}

		/** Marks this person present ("1") or absent ("0") in the activity. */
		public void presence(String tokenID, String status, int activityID, DefAPI api) {
			HttpClientHelper helper = request("activity.person.presence", tokenID, activityID);
			helper.addParamForGet("personID", String.valueOf(personID));
			helper.addParamForGet("present", status);
			api.newRequest(helper, DefAPI.GET, api.getDelegateReceiver());
		}
	}

	@DatabaseField(id = true)
	private int activityID;
	@DatabaseField
	private int eventID;
	@DatabaseField
	private String name;
	/** Epoch seconds, compared as text in the schedule queries. */
	@DatabaseField
	private String dateBegin;
	@DatabaseField
	private String dateEnd;
	/** "1" when the activity is on the user's schedule. */
	@DatabaseField
	private String approved;
	@DatabaseField
	private String highlight;
	@DatabaseField
	private int placeID;
	@DatabaseField
	private String placeName;
	@DatabaseField
	private int oversize;
	@DatabaseField
	private String tags;
	@DatabaseField
	private String questions;
	@DatabaseField
	private String enrollments;

	private List<Speaker> speakers = null;

	public Lecture() {
	}

	public Lecture(JSONObject json) {
		this(new JsonParser().parse(json.toString()).getAsJsonObject());
	}

	/**
	 * activityID must be numeric; the other numbers default to 0.
	 */
	public Lecture(JsonObject json) {
		activityID = Integer.parseInt(getWithEH(json, "activityID"));
		eventID = parseInt(getWithEH(json, "eventID"), 0);
		name = getWithEH(json, "name");
		dateBegin = getWithEH(json, "dateBegin");
		dateEnd = getWithEH(json, "dateEnd");
		approved = getWithEH(json, "approved");
		highlight = getWithEH(json, "highlight");
		placeID = parseInt(getWithEH(json, "placeID"), 0);
		placeName = getWithEH(json, "placeName");
		oversize = parseInt(getWithEH(json, "oversize"), 0);
		tags = array(json, "tags");
		questions = array(json, "questions");
		enrollments = array(json, "enrollments");
	}

	private static String array(JsonObject json, String key) {
		JsonElement element = json.get(key);
		return element != null && element.isJsonArray() ? element.toString() : "[]";
	}

	private static List<JsonObject> objects(String array) {
		List<JsonObject> out = new ArrayList<>();
		if (array != null) {
			for (JsonElement element : new JsonParser().parse(array).getAsJsonArray())
				out.add(element.getAsJsonObject());
		}
		return out;
	}

	public void saveToBD(Context context) {
		try {
			ContentHelper.getDbHelper(context).getLectureDao().createOrUpdate(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Removes the links of this activity to its speakers. */
	public void dismissSpeakers(Context context) {
		try {
			DeleteBuilder<SpeakerLecture, Integer> delete = ContentHelper.getDbHelper(context).getSpeakerLectureDao().deleteBuilder();
			delete.where().eq(SpeakerLecture.LECTURE_ID_FIELD_NAME, activityID);
			delete.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Loads the stored speakers linked to this activity; until then getSpeakers is null. */
	public void populateSpeakers(DatabaseHelper dh) throws SQLException {
		QueryBuilder<SpeakerLecture, Integer> links = dh.getSpeakerLectureDao().queryBuilder();
		links.where().eq(SpeakerLecture.LECTURE_ID_FIELD_NAME, activityID);
		speakers = dh.getSpeakerDao().queryBuilder().join(links).distinct().query();
	}

	public List<Speaker> getSpeakers() {
		return speakers;
	}

	public List<Tag> getTags() {
		List<Tag> out = new ArrayList<>();
		for (JsonObject json : objects(tags)) {
			try {
				out.add(new Tag(json));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return out;
	}

	/** The stored tags of the event that apply to activities, for the schedule filter. */
	public static List<Tag> getTags(Event event, Context context) {
		try {
			return ContentHelper.getDbHelper(context).getTagDao().queryBuilder()
					.where().eq(Tag.EVENT_ID_FIELD_NAME, event.getEventID())
					.and().ne("type", Tag.TYPE.person)
					.query();
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<>();
		}
	}

	public boolean hasAnyOfTags(List<Tag> filter) {
		List<Tag> own = getTags();
		for (Tag tag : filter) {
			if (own.contains(tag))
				return true;
		}
		return false;
	}

	/**
	 * Search match on the name, the place, the tags and the loaded speakers. The text is
	 * expected in lower case.
	 */
	public boolean isSimilar(String text) {
		String plain = normalize(text);
		List<String> fields = new ArrayList<>();
		fields.add(name);
		fields.add(placeName);
		for (Tag tag : getTags())
			fields.add(tag.getName());
		if (speakers != null) {
			for (Speaker speaker : speakers)
				fields.add(speaker.getName());
		}
		for (String field : fields) {
			if (field != null && normalize(field).contains(plain))
				return true;
		}
		return false;
	}

	/** Questions sent with the activity, or an empty list. */
	public List<Question> getQuestions() {
		List<Question> out = new ArrayList<>();
		for (JsonObject json : objects(questions)) {
			try {
				out.add(new Question(json));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return out;
	}

	/**
	 * The enrollment of the person in this activity; a person who is not enrolled gets an empty,
	 * absent one.
	 */
	public Enrollment getEnrollmentForPerson(int personID) {
		for (JsonObject json : objects(enrollments)) {
			if (getWithEH(json, "personID").equals(String.valueOf(personID)))
				return new Enrollment(json);
		}
		JsonObject none = new JsonObject();
		none.addProperty("personID", personID);
		none.addProperty("present", "0");
		return new Enrollment(none);
	}

	//<editor-fold desc="legacy requests">
	private static HttpClientHelper request(String action, String tokenID, int activityID) {
		HttpClientHelper helper = new HttpClientHelper(DefAPI.HOST);
		helper.addParamForGet("action", action);
		if (tokenID != null)
			helper.addParamForGet("tokenID", tokenID);
		helper.addParamForGet("activityID", String.valueOf(activityID));
		return helper;
	}

	/** Answers data[0] with the activity and its speakers; 404 when it was removed. */
	public void get(String tokenID, DefAPI api) {
		api.newRequest(request("activity.get", tokenID, activityID), DefAPI.GET, api.getDelegateReceiver());
	}

	public void get(DefAPI api) {
		get(null, api);
	}

	/** Puts the activity on the user's schedule; 406 with a reason when it cannot. */
	public void bind(String tokenID, DefAPI api) {
		api.newRequest(request("activity.person.bind", tokenID, activityID), DefAPI.GET, api.getDelegateReceiver());
	}

	public void dismiss(String tokenID, DefAPI api) {
		api.newRequest(request("activity.person.dismiss", tokenID, activityID), DefAPI.GET, api.getDelegateReceiver());
	}

	/** Answers data[] with the activity's feedback questions; empty when there are none. */
	public static void getFeedback(int activityID, String tokenID, DefAPI api) {
		api.newRequest(request("feedback.find", tokenID, activityID), DefAPI.GET, api.getDelegateReceiver());
	}
	//</editor-fold>

	//<editor-fold desc="getters and setters">
	/** Begin time in seconds, like Meeting's, for the schedule order. */
	@Override
	public long getDate() {
		return parseLong(dateBegin, 0);
	}

	/** Milliseconds. */
	public long getDateBeginTS() {
		return parseLong(dateBegin, 0) * 1000L;
	}

	public long getDateEndTS() {
		return parseLong(dateEnd, 0) * 1000L;
	}

	public int getActivityID() {
		return activityID;
	}

	public String getName() {
		return name;
	}

	public String getDateBegin() {
		return dateBegin;
	}

	public String getDateEnd() {
		return dateEnd;
	}

	public String getApproved() {
		return approved;
	}

	public void setApproved(String approved) {
		this.approved = approved;
	}

	public String getHighlight() {
		return highlight;
	}

	public int getPlaceID() {
		return placeID;
	}

	public String getPlaceName() {
		return placeName;
	}

	public int getOversize() {
		return oversize;
	}
	//</editor-fold>

	/** Activities are the same when their ids are, so a set drops repeated join rows. */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Lecture && ((Lecture) obj).activityID == activityID;
	}

	@Override
	public int hashCode() {
		return activityID;
	}
}
