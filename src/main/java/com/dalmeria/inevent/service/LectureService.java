package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.LectureTag;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.content.SpeakerLecture;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.NotificationHelper;
import com.dalmeria.inevent.service.abstractions.AbstractService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Loads the schedule of an event, its activities (lectures) and the meetings of the user, and
 * stores it: each lecture with its tags and speakers, each meeting with its guests. Staff also
 * enrol a scanned person in an activity.
 */
public class LectureService extends AbstractService {

	public LectureService(EventBus bus, Context context) {
		super(bus, Calls.class, context);
	}

	/**
	 * activity.find answers one list: activities, and items with a meetingID for meetings.
	 */
	public interface Calls {
		@GET("?action=activity.find")
		Call<List<JsonResponse>> find(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

		/** Staff put the person of a scanned QR code on the activity. */
		@GET("?action=activity.person.bind")
		Call<Void> bindPerson(@Query("tokenID") String tokenID, @Query("activityID") Integer activityID, @Query("qrCode") String qrCode);
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onLoadLectureList(final LoadLectureListEvent ev) {
		String tokenID = ev.user == null ? null : ev.user.getTokenID();
		getCalls(Calls.class).find(tokenID, ev.event.getEventID()).enqueue(new Callback<List<JsonResponse>>() {
			@Override
			public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
				if (response.code() == 401)
					getBus().post(new InEvent.UnauthorizedEvent());
				getBus().post(new LectureMeetingListEvent(response, ev.autoSave, ev.user, ev.event));
			}

			@Override
			public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
				getBus().post(new LectureErrorEvent());
			}
		});
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onBindPerson(BindPersonEvent ev) {
		getCalls(Calls.class).bindPerson(ev.tokenID, ev.activityID, ev.qrCode).enqueue(new Callback<Void>() {
			@Override
			public void onResponse(Call<Void> call, Response<Void> response) {
				if (response.code() == 401)
					getBus().post(new InEvent.UnauthorizedEvent());
				getBus().post(new PersonBoundEvent(response));
			}

			@Override
			public void onFailure(Call<Void> call, Throwable t) {
				getBus().post(new PersonBoundEvent(null));
			}
		});
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onLectureMeetingListSave(LectureMeetingListSaveEvent ev) {
		if (ev.context != null && ev.response.body() != null) {
			DatabaseHelper dh = ContentHelper.getDbHelper(ev.context);
			// With offline push, the person's own lectures and the meetings get their reminders.
			boolean offlinePush = GlobalContents.getCompanyTool(ev.context).isOfflinePush();
			// The schedule and the speakers arrive together (and the schedule tab may ask again);
			// their saves write the same rows, so one list is saved at a time.
			synchronized (dh) {
				for (JsonResponse item : ev.response.body()) {
					try {
						if (item.self.has("meetingID")) {
							Meeting meeting = new Meeting(item.self, ev.context);
							dh.getMeetingDao().createOrUpdate(meeting);
							if (offlinePush)
								NotificationHelper.setupForMeeting(meeting, ev.context);
						} else {
							Lecture lecture = saveLecture(dh, item.self);
							if (offlinePush && "1".equals(lecture.getApproved()))
								NotificationHelper.setupForLecture(lecture, ev.context);
						}
					} catch (SQLException | RuntimeException e) {
						e.printStackTrace();
					}
				}
			}
		}
		getBus().post(new LectureMeetingListSavedEvent());
	}

	/**
	 * The lecture's tag and speaker rows are replaced by those of the JSON; the stored lecture is returned.
	 */
	private Lecture saveLecture(DatabaseHelper dh, JsonObject json) throws SQLException {
		Lecture lecture = new Lecture(json);
		dh.getLectureDao().createOrUpdate(lecture);

		DeleteBuilder<LectureTag, Integer> lectureTags = dh.getLectureTagDao().deleteBuilder();
		lectureTags.where().eq(LectureTag.LECTURE_ID_FIELD_NAME, lecture.getActivityID());
		lectureTags.delete();
		if (json.has("tags") && json.get("tags").isJsonArray()) {
			for (JsonElement tagJson : json.getAsJsonArray("tags")) {
				Tag tag = new Tag(tagJson.getAsJsonObject());
				dh.getTagDao().createOrUpdate(tag);
				dh.getLectureTagDao().create(new LectureTag(lecture, tag));
			}
		}

		DeleteBuilder<SpeakerLecture, Integer> speakerLectures = dh.getSpeakerLectureDao().deleteBuilder();
		speakerLectures.where().eq(SpeakerLecture.LECTURE_ID_FIELD_NAME, lecture.getActivityID());
		speakerLectures.delete();
		if (json.has("speakers") && json.get("speakers").isJsonArray()) {
			for (JsonElement speakerJson : json.getAsJsonArray("speakers")) {
				Speaker speaker = new Speaker(speakerJson.getAsJsonObject());
				dh.getSpeakerDao().createOrUpdate(speaker);
				dh.getSpeakerLectureDao().create(new SpeakerLecture(speaker, lecture));
			}
		}
		return lecture;
	}

	/**
	 * autoSave: whether the application stores the list as soon as it arrives. The last flag is
	 * not read.
	 */
	public static class LoadLectureListEvent {
		public Person user;
		public Event event;
		public boolean autoSave;

		public LoadLectureListEvent(Person user, Event event, boolean autoSave, boolean unused) {
			this.user = user;
			this.event = event;
			this.autoSave = autoSave;
		}
	}

	public static class LectureMeetingListEvent {
		public Response<List<JsonResponse>> response;
		public boolean autoSave;
		public Person user;
		public Event event;

		public LectureMeetingListEvent(Response<List<JsonResponse>> response, boolean autoSave, Person user, Event event) {
			this.response = response;
			this.autoSave = autoSave;
			this.user = user;
			this.event = event;
		}
	}

	public static class LectureMeetingListSaveEvent {
		public Response<List<JsonResponse>> response;
		public boolean autoSave;
		public Person user;
		public Event event;
		public Context context;

		public LectureMeetingListSaveEvent(Response<List<JsonResponse>> response, boolean autoSave, Person user, Event event, Context context) {
			this.response = response;
			this.autoSave = autoSave;
			this.user = user;
			this.event = event;
			this.context = context;
		}
	}

	public static class LectureMeetingListSavedEvent {
	}

	public static class LectureErrorEvent {
	}

	public static class BindPersonEvent {
		public String tokenID;
		public int activityID;
		public String qrCode;

		public BindPersonEvent(String tokenID, int activityID, String qrCode) {
			this.tokenID = tokenID;
			this.activityID = activityID;
			this.qrCode = qrCode;
		}
	}

	/** response is null when the backend was not reached. */
	public static class PersonBoundEvent {
		public Response<Void> response;

		public PersonBoundEvent(Response<Void> response) {
			this.response = response;
		}
	}
}
