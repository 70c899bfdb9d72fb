/*
 * Represents a meeting that sorts by its begin time, read from org.json or Gson input, stored with
 * ORMLite together with a foreign Person, and acted on through server requests sent by DefAPI.
 * Begin and end times are kept in seconds: create divides Calendar milliseconds by 1000, and
 * getDateBeginCal and getDateEndCal multiply by 1000 again. The guest list is stored as JSON text
 * in guests, parsed lazily into guestsJSONArray, and searched per person by getStatus and
 * getCheckIn, which cache what they find. The request methods here pass 1 to newRequest when they
 * add POST fields and 0 when they send GET parameters only.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Meeting extends SortableModel {

	public static final String ID_FIELD_NAME = "meetingID";
	
	@DatabaseField(id = true, generatedId = false)
	private int meetingID;
	@DatabaseField
	private int eventID;
	@DatabaseField
	private int personID;
	@DatabaseField
	private String name;
	@DatabaseField
	private long dateBegin;
	@DatabaseField
	private long dateEnd;
	@DatabaseField
	private String spot;
	@DatabaseField
	private int capacity;
	@DatabaseField
	private boolean maySubscribe;
	@DatabaseField
	private String guests;
	/**
	 * foreignAutoRefresh makes ORMLite load the whole Person row whenever a meeting is read, not
	 * just its id.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Person person;
	
	/**
	 * Parsed form of guests, not a column; filled by getGuests and addGuest.
	 */
	private JSONArray guestsJSONArray = null;
	/**
	 * -100 marks "not computed yet" for the getStatus/getCheckIn caches. Once a value is found it
	 * is returned on every later call (for getStatus, every later call for the same person), even
	 * after addGuest or setGuests change the guest list.
	 */
	private int statusC = -100, checkInC = -100;
	/**
	 * The person whose status statusC holds; getStatus clears the cache when it is asked about
	 * someone else.
	 */
	private Integer statusPersonID = null;
	
	public Meeting() {
	}
	
	/**
	 * Non-numeric ids, times, capacity or maySubscribe throw NumberFormatException. A missing
	 * guests array becomes "[]". The organiser is looked up in the local Person table; an
	 * SQLException is ignored and queryForId returns null for an unknown id, and in both cases
	 * getPerson later builds a placeholder.
	 */
	public Meeting(JSONObject json, Context context) {
		super();
		meetingID = Integer.parseInt(getWithEH(json, "meetingID"));
		eventID = Integer.parseInt(getWithEH(json, "eventID"));
		personID = Integer.parseInt(getWithEH(json, "personID"));
		name = getWithEH(json, "name");
		dateBegin = Long.parseLong(getWithEH(json, "dateBegin"));
		dateEnd = Long.parseLong(getWithEH(json, "dateEnd"));
		spot = getWithEH(json, "spot");
		capacity = Integer.parseInt(getWithEH(json, "capacity"));
		maySubscribe = Integer.parseInt(getWithEH(json, "maySubscribe")) == 1;
		try {
			guests = json.getJSONArray("guests").toString();
		} catch (JSONException e) {
			guests = "[]";
		}
		//Person
		int personID = Integer.parseInt(getWithEH(json, "personID"));
		DatabaseHelper dh;
		try {
			dh = ContentHelper.getDbHelper(context);
			Dao<Person, Integer> personDao = dh.getPersonDao();
			person = personDao.queryForId(personID);
		} catch (SQLException e1) {
		}
	}
	
	/**
	 * Same as the org.json constructor, except that guests is required: json.get returns null for
	 * a missing key and getAsJsonArray then throws.
	 */
	public Meeting(JsonObject json, Context context) {
		super();
		meetingID = Integer.parseInt(getWithEH(json, "meetingID"));
		eventID = Integer.parseInt(getWithEH(json, "eventID"));
		personID = Integer.parseInt(getWithEH(json, "personID"));
		name = getWithEH(json, "name");
		dateBegin = Long.parseLong(getWithEH(json, "dateBegin"));
		dateEnd = Long.parseLong(getWithEH(json, "dateEnd"));
		spot = getWithEH(json, "spot");
		capacity = Integer.parseInt(getWithEH(json, "capacity"));
		maySubscribe = Integer.parseInt(getWithEH(json, "maySubscribe")) == 1;
		guests = json.get("guests").getAsJsonArray().toString();
		//Person
		int personID = Integer.parseInt(getWithEH(json, "personID"));
		DatabaseHelper dh;
		try {
			dh = ContentHelper.getDbHelper(context);
			Dao<Person, Integer> personDao = dh.getPersonDao();
			person = personDao.queryForId(personID);
		} catch (SQLException e1) {
		}
	}
	
	/**
	 * Writes only the columns; the cached guest array is saved only through the guests text it was
	 * built from.
	 */
	public void saveToBD(Activity activity) {
		DatabaseHelper dh = ContentHelper.getDbHelper(activity);
		Dao<Meeting, Integer> meetingDao;
		try {
			meetingDao = dh.getMeetingDao();
			meetingDao.createOrUpdate(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public static void get(String tokenID, int meetingID, DefAPI api) {
		HttpClientHelper helper = new HttpClientHelper("backend.example");
		helper.addParamForGet("action", "meeting.get");
		helper.addParamForGet("tokenID", tokenID);
		helper.addParamForGet("meetingID", String.valueOf(meetingID));
		api.newRequest(helper, 0, api.getDelegateReceiver());
	}
	
	public static void find(String tokenID, Event event, Person person, DefAPI api) {
		HttpClientHelper helper = new HttpClientHelper("backend.example");
		helper.addParamForGet("action", "meeting.find");
		helper.addParamForGet("tokenID", tokenID);
		helper.addParamForGet("eventID", String.valueOf(event.getEventID()));
		helper.addParamForGet("personID", String.valueOf(person.getPersonID()));
		api.newRequest(helper, 0, api.getDelegateReceiver());
	}
	
	/**
	 * Integer division drops the milliseconds, so 1,700,000,000,999 ms is sent as 1,700,000,000 s.
	 * This overload sends no personID, while the next one adds the given user's.
	 */
	public static void create(String tokenID, Event event, Calendar dateBegin, Calendar dateEnd, String spot, int capacity, DefAPI api) {
		HttpClientHelper helper = new HttpClientHelper("backend.example");
		helper.addParamForGet("action", "meeting.create");
		helper.addParamForGet("tokenID", tokenID);
		helper.addParamForGet("eventID", String.valueOf(event.getEventID()));
		helper.addParamForPost("dateBegin", String.valueOf(dateBegin.getTimeInMillis()/1000L));
		helper.addParamForPost("dateEnd", String.valueOf(dateEnd.getTimeInMillis()/1000L));
		helper.addParamForPost("spot", spot);
		helper.addParamForPost("capacity", String.valueOf(capacity));
		api.newRequest(helper, 1, api.getDelegateReceiver());
	}
	
	public static void create(String tokenID, Event event, Calendar dateBegin, Calendar dateEnd, String spot, int capacity, Person user, DefAPI api) {
		HttpClientHelper helper = new HttpClientHelper("backend.example");
		helper.addParamForGet("action", "meeting.create");
		helper.addParamForGet("tokenID", tokenID);
		helper.addParamForGet("eventID", String.valueOf(event.getEventID()));
		helper.addParamForGet("personID", String.valueOf(user.getPersonID()));
		helper.addParamForPost("dateBegin", String.valueOf(dateBegin.getTimeInMillis()/1000L));
		helper.addParamForPost("dateEnd", String.valueOf(dateEnd.getTimeInMillis()/1000L));
		helper.addParamForPost("spot", spot);
		helper.addParamForPost("capacity", String.valueOf(capacity));
		api.newRequest(helper, 1, api.getDelegateReceiver());
	}
	
	/**
	 * This overload names no person, and the one below adds an explicit personID; checkIn follows
	 * the same pairing.
	 */
	public void bind(String tokenID, DefAPI api) {
		HttpClientHelper helper = new HttpClientHelper("backend.example");
		helper.addParamForGet("action", "meeting.person.bind");
		helper.addParamForGet("tokenID", tokenID);
		helper.addParamForGet("meetingID", String.valueOf(getMeetingID()));
		api.newRequest(helper, 0, api.getDelegateReceiver());
	}
	
	public void bind(String tokenID, int personID, DefAPI api) {
		HttpClientHelper helper = new HttpClientHelper("backend.example");
		helper.addParamForGet("action", "meeting.person.bind");
		helper.addParamForGet("tokenID", tokenID);
		helper.addParamForGet("personID", String.valueOf(personID));
		helper.addParamForGet("meetingID", String.valueOf(getMeetingID()));
		api.newRequest(helper, 0, api.getDelegateReceiver());
	}
	
	public void remove(String tokenID, DefAPI api) {
		HttpClientHelper helper = new HttpClientHelper("backend.example");
		helper.addParamForGet("action", "meeting.remove");
		helper.addParamForGet("tokenID", tokenID);
		helper.addParamForGet("meetingID", String.valueOf(getMeetingID()));
		api.newRequest(helper, 0, api.getDelegateReceiver());
	}
	
	public void dismiss(String tokenID, DefAPI api) {
		HttpClientHelper helper = new HttpClientHelper("backend.example");
		helper.addParamForGet("action", "meeting.person.dismiss");
		helper.addParamForGet("tokenID", tokenID);
		helper.addParamForGet("meetingID", String.valueOf(getMeetingID()));
		api.newRequest(helper, 0, api.getDelegateReceiver());
	}
	
	public void checkIn(String tokenID, DefAPI api) {
		HttpClientHelper helper = new HttpClientHelper("backend.example");
		helper.addParamForGet("action", "meeting.person.checkIn");
		helper.addParamForGet("tokenID", tokenID);
		helper.addParamForGet("meetingID", String.valueOf(getMeetingID()));
		api.newRequest(helper, 0, api.getDelegateReceiver());
	}
	
	public void checkIn(String tokenID, int personID, DefAPI api) {
		HttpClientHelper helper = new HttpClientHelper("backend.example");
		helper.addParamForGet("action", "meeting.person.checkIn");
		helper.addParamForGet("tokenID", tokenID);
		helper.addParamForGet("personID", String.valueOf(personID));
		helper.addParamForGet("meetingID", String.valueOf(getMeetingID()));
		api.newRequest(helper, 0, api.getDelegateReceiver());
	}
	
	/**
	 * Sends one meeting.edit request per field name, each carrying the value of that field. A
	 * value that is not a String fails the cast and is sent through String.valueOf, so an Integer
	 * 20 becomes "20". If the field lookup throws, the request still goes out, just without a
	 * value field.
	 */
	public void edit(Person user, String[] fields, DefAPI api) {
		for (String field:fields) {
			HttpClientHelper helper = new HttpClientHelper("backend.example");
			helper.addParamForGet("action", "meeting.edit");
			helper.addParamForGet("tokenID", user.getTokenID());
			helper.addParamForGet("meetingID", String.valueOf(getMeetingID()));
			helper.addParamForGet("key", field);
			try {
				try {
					helper.addParamForPost("value", (String) getValueOfField(field));
				} catch (ClassCastException e) {
					helper.addParamForPost("value", String.valueOf(getValueOfField(field)));
				}
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			api.newRequest(helper, 1, api.getDelegateReceiver());
		}
	}
	
	/**
	 * Matches if the normalized spot contains text, then tries the organiser against the current
	 * event, then the localized "meeting with" label. Text found in that label therefore matches
	 * every meeting.
	 */
	public boolean isSimilar(String text, Context context) {
		boolean sim = normalize(getSpot()).contains(text);
		if (!sim && getPerson() != null) {
			sim = getPerson().isSimilar(text, GlobalContents.getGlobalContents(context).getCurrentEvent());
		}
		sim = sim || normalize(context.getString(R.string.text_meeting_with)).contains(text);
		return sim;
	}

	public int getMeetingID() {
		return meetingID;
	}

	public void setMeetingID(int meetingID) {
		this.meetingID = meetingID;
	}
	
	public int getEventID() {
		return eventID;
	}

	public void setEventID(int eventID) {
		this.eventID = eventID;
	}

	public int getPersonID() {
		return personID;
	}

	public void setPersonID(int personID) {
		this.personID = personID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getDateBegin() {
		return dateBegin;
	}

	public void setDateBegin(long dateBegin) {
		this.dateBegin = dateBegin;
	}

	public long getDateEnd() {
		return dateEnd;
	}

	public void setDateEnd(long dateEnd) {
		this.dateEnd = dateEnd;
	}

	/**
	 * With no stored Person, it builds a placeholder from the meeting's personID and name and
	 * keeps it, so later calls return that same object.
	 */
	public Person getPerson() {
		if (person == null) {
			person = new Person();
			person.setPersonID(personID);
			person.setName(name);
		}
		return person;
	}

	public void setPerson(Person person) {
		this.person = person;
	}

	public int getCapacity() {
		return capacity;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public boolean isMaySubscribe() {
		return maySubscribe;
	}

	public void setMaySubscribe(boolean maySubscribe) {
		this.maySubscribe = maySubscribe;
	}

	/**
	 * The seconds value is turned back into milliseconds, for example 1,700,000,000 becomes
	 * 1,700,000,000,000, and read in the device's default time zone; getDateEndCal does the same
	 * for the end time.
	 */
	public Calendar getDateBeginCal() {
		Calendar cal = new GregorianCalendar();
		cal.setTime(new Timestamp(getDateBegin()*1000));
		return cal;
	}
	
	public Calendar getDateEndCal() {
		Calendar cal = new GregorianCalendar();
		cal.setTime(new Timestamp(getDateEnd()*1000));
		return cal;
	}

	public String getSpot() {
		return spot;
	}

	public void setSpot(String spot) {
		this.spot = spot;
	}
	
	/**
	 * A meeting gives its begin time as its date.
	 */
	@Override
	public long getDate() {
		return getDateBegin();
	}
	
	/**
	 * Parses once and then returns the same array object. Malformed text yields an empty array
	 * that is cached the same way. setGuests changes only the text, so once this array exists it
	 * keeps returning the earlier parse.
	 */
	public JSONArray getGuests() {
		if (this.guestsJSONArray != null) {
			return this.guestsJSONArray;
		} else {
			try {
				this.guestsJSONArray = new JSONArray(guests);
			} catch (JSONException e) {
				e.printStackTrace();
				this.guestsJSONArray = new JSONArray();
			}
			return this.guestsJSONArray;
		}
	}

	public void setGuests(JSONArray guests) {
		this.guests = guests.toString();
	}
	
	/**
	 * Parses the stored text again instead of using the cache, appends the guest, writes the text
	 * back and saves the row. As a side effect it replaces the cached array.
	 */
	public void addGuest(JSONObject guest, Activity activity) {
		try {
			guestsJSONArray = new JSONArray(guests);
			guestsJSONArray.put(guest);
			guests = guestsJSONArray.toString();
			saveToBD(activity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the status of the first guest whose personID matches. With guests
	 * [{"personID":5,"status":1}], user 5 gets 1, while user 7 gets -100, which is not cached and
	 * is searched again next time. An entry that fails to read sets -1, which is returned if no
	 * later entry matches.
	 */
	public int getStatus(Person user) {
		if (statusPersonID == null || statusPersonID != user.getPersonID()) {
			statusC = -100;
			statusPersonID = user.getPersonID();
		}
		if (statusC != -100) {
			return statusC;
		} else {
			JSONArray array = getGuests();
			for (int i=0;i<array.length();i++) {
				try {
					if (array.getJSONObject(i).getInt("personID") == user.getPersonID()) {
						statusC = array.getJSONObject(i).getInt("status");
						return statusC;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					statusC = -1;
				}
			}
			return statusC;
		}
	}
	
	/**
	 * Same search over the checkIn field. No match returns -100 uncached; an unreadable entry sets
	 * 0, which stands if no later guest matches.
	 */
	public int getCheckIn(Person user) {
		if (checkInC != -100) {
			return checkInC;
		} else {
			JSONArray array = getGuests();
			for (int i=0;i<array.length();i++) {
				try {
					if (array.getJSONObject(i).getInt("personID") == user.getPersonID()) {
						checkInC = array.getJSONObject(i).getInt("checkIn");
						return checkInC;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					checkInC = 0;
				}
			}
			return checkInC;
		}
	}
}
