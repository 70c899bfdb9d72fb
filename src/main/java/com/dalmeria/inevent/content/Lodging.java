/*
 * Turns a lodging record from a Gson JsonObject into an ORMLite row and keeps its occupants in the
 * people column as the raw text of a JSON array. The JSON constructor fills every column and
 * decodes that text into peopleList straight away. A Lodging built with the no-arg constructor
 * starts with peopleList null, so getPeopleList rebuilds it from people on first use. saveToBD
 * writes the row and then saves each Person in peopleList, but only if that list has been built.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Lodging extends AbstractModel {

	public static final String ID_FIELD_NAME = "lodgingID";
	public static final String EVENT_ID_FIELD_NAME = "eventID";
	
	@DatabaseField(id = true)
	private int lodgingID;
	@DatabaseField
	private int eventID;
	@DatabaseField
	private String name;
	@DatabaseField
	private String description;
	@DatabaseField
	private int capacity;
	@DatabaseField
	private boolean enrolled;
	@DatabaseField
	private int subscriptions;
	/**
	 * Holds the occupant array as JSON text; populatePeopleList and getPeopleImages both parse it
	 * again, so it must stay a valid JSON array string.
	 */
	@DatabaseField
	private String people;
	
	/**
	 * Decoded form of people, not stored as a column; setPeople leaves an already built list as it
	 * was.
	 */
	private List<Person> peopleList;
	
	public Lodging() {	
	}
	
	public Lodging(JsonObject json) {
		super();
		// If getWithEH returns text that is not a decimal integer, Integer.parseInt throws
		// NumberFormatException here and for eventID and capacity, which ends construction; only
		// subscriptions below falls back to a default.
		lodgingID = Integer.parseInt(getWithEH(json, "lodgingID"));
		eventID = Integer.parseInt(getWithEH(json, "eventID"));
		name = getWithEH(json, "name");
		description = getWithEH(json, "description");
		capacity = Integer.parseInt(getWithEH(json, "capacity"));
		// Only the exact text "1" counts as enrolled; "0", "true" or "2" all give false.
		enrolled = getWithEH(json, "enrolled").equals("1");
		// Any failure here, whether from getWithEH or from non-numeric text, leaves subscriptions
		// at 0.
		try {
			subscriptions = Integer.parseInt(getWithEH(json, "subscriptions"));
		} catch (Exception e) {
			subscriptions = 0;
		}
		// Gson's getAsJsonArray returns null for a missing key, so a payload with no people array
		// throws on toString.
		people = json.getAsJsonArray("people").toString();
		populatePeopleList();
	}

	public int getLodgingID() {
		return lodgingID;
	}

	public void setLodgingID(int lodgingID) {
		this.lodgingID = lodgingID;
	}

	public int getEventID() {
		return eventID;
	}

	public void setEventID(int eventID) {
		this.eventID = eventID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getCapacity() {
		return capacity;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public boolean isEnrolled() {
		return enrolled;
	}

	public void setEnrolled(boolean enrolled) {
		this.enrolled = enrolled;
	}

	public int getSubscriptions() {
		return subscriptions;
	}

	public void setSubscriptions(int subscriptions) {
		this.subscriptions = subscriptions;
	}

	public String getPeople() {
		return people;
	}

	public void setPeople(String people) {
		this.people = people;
	}

	/**
	 * Replaces any earlier list. Each element must be an object with a numeric confirmed field,
	 * and lodgingRoomConfirmed is true only for 1, so {"confirmed":0} gives false.
	 */
	private void populatePeopleList() {
		peopleList = new ArrayList<Person>();
		JsonParser parser = new JsonParser();
		JsonArray array = parser.parse(people).getAsJsonArray();
		for (int i = 0; i < array.size(); i++) {
			Person p = new Person(array.get(i).getAsJsonObject());
			p.setLodgingRoomConfirmed(array.get(i).getAsJsonObject().get("confirmed").getAsInt() == 1);
			peopleList.add(p);
		}
	}
	
	public List<Person> getPeopleList() {
		if(peopleList == null)
			populatePeopleList();
		return peopleList;
	}
	
	/**
	 * Parses people again instead of reading peopleList and returns one image string per element,
	 * in array order; an element with no image field makes getAsString throw.
	 */
	public List<String> getPeopleImages() {
		JsonParser parser = new JsonParser();
		JsonArray array = parser.parse(people).getAsJsonArray();
		List<String> strings = new ArrayList<String>();
		for (int i = 0; i < array.size(); i++) {
			strings.add(array.get(i).getAsJsonObject().get("image").getAsString());
		}
		return strings;
	}

	/**
	 * createOrUpdate is keyed on lodgingID. An SQLException from the lodging write skips all
	 * person saves and is only printed.
	 */
	public void saveToBD(Context context) {
		DatabaseHelper dh = ContentHelper.getDbHelper(context);
		Dao<Lodging, Integer> lodgingDao;
		try {
			lodgingDao = dh.getLodgingDao();
			lodgingDao.createOrUpdate(this);
			if (peopleList != null) {
				for (Person person : peopleList) {
					person.saveToBD(context);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
