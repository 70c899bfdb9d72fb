package com.dalmeria.inevent.content;

import android.content.Context;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.SpeakerService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * A speaker of the event, stored with the server's speakerID as its key and linked to events and
 * activities through SpeakerEvent and SpeakerLecture.
 */
public class Speaker extends AbstractModel {

	@DatabaseField(id = true)
	private int speakerID;
	@DatabaseField
	private String name = "";
	@DatabaseField
	private String headline = "";
	@DatabaseField
	private String image = "";

	/** The activities the server lists for the speaker, linked when the list is saved. */
	private List<Integer> activityIDs = new ArrayList<>();

	public Speaker() {
	}

	public Speaker(JSONObject json) {
		this(new JsonParser().parse(json.toString()).getAsJsonObject());
	}

	/**
	 * speakerID must be numeric.
	 */
	public Speaker(JsonObject json) {
		speakerID = Integer.parseInt(getWithEH(json, "speakerID"));
		name = getWithEH(json, "name");
		headline = getWithEH(json, "headline");
		image = getWithEH(json, "image");
		JsonElement activities = json.get("activities");
		if (activities != null && activities.isJsonArray()) {
			for (JsonElement activity : activities.getAsJsonArray())
				activityIDs.add(parseInt(getWithEH(activity.getAsJsonObject(), "activityID"), 0));
		}
	}

	/**
	 * Saves the speakers of the list and links each to the event and to its stored activities,
	 * one list at a time with the schedule's (LectureService), which writes speakers too.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onSaveSpeakerList(SpeakerService.SaveSpeakerListEvent ev) {
		if (ev.context == null || ev.response == null || ev.response.body() == null)
			return;
		synchronized (ContentHelper.getDbHelper(ev.context)) {
			for (Speaker speaker : ev.response.body()) {
				speaker.saveToBD(ev.context);
				if (ev.event != null)
					speaker.bindEvent(ev.event, ev.context);
				for (int activityID : speaker.activityIDs) {
					try {
						Lecture lecture = ContentHelper.getDbHelper(ev.context).getLectureDao().queryForId(activityID);
						if (lecture != null)
							speaker.bindLecture(lecture, ev.context);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public void saveToBD(Context context) {
		try {
			ContentHelper.getDbHelper(context).getSpeakerDao().createOrUpdate(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Links the speaker to the activity, once. */
	public void bindLecture(Lecture lecture, Context context) {
		try {
			Dao<SpeakerLecture, Integer> dao = ContentHelper.getDbHelper(context).getSpeakerLectureDao();
			if (dao.queryBuilder().where().eq(SpeakerLecture.SPEAKER_ID_FIELD_NAME, speakerID)
					.and().eq(SpeakerLecture.LECTURE_ID_FIELD_NAME, lecture.getActivityID()).countOf() == 0)
				dao.create(new SpeakerLecture(this, lecture));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Links the speaker to the event, once. */
	public void bindEvent(Event event, Context context) {
		try {
			Dao<SpeakerEvent, Integer> dao = ContentHelper.getDbHelper(context).getSpeakerEventDao();
			if (dao.queryBuilder().where().eq(SpeakerEvent.SPEAKER_ID_FIELD_NAME, speakerID)
					.and().eq(SpeakerEvent.EVENT_ID_FIELD_NAME, event.getEventID()).countOf() == 0)
				dao.create(new SpeakerEvent(this, event));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Answers data[] with the event's speakers, each with its activities[]. */
	public static void find(String tokenID, String eventID, DefAPI api) {
		HttpClientHelper helper = new HttpClientHelper(DefAPI.HOST);
		helper.addParamForGet("action", "speaker.find");
		helper.addParamForGet("tokenID", tokenID);
		helper.addParamForGet("eventID", eventID);
		api.newRequest(helper, DefAPI.GET, api.getDelegateReceiver());
	}

	public int getSpeakerID() {
		return speakerID;
	}

	public String getName() {
		return name;
	}

	public String getHeadline() {
		return headline;
	}

	public String getImage() {
		return image;
	}

	/** Speakers are the same when their ids are, so a set drops repeated join rows. */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Speaker && ((Speaker) obj).speakerID == speakerID;
	}

	@Override
	public int hashCode() {
		return speakerID;
	}
}
