/*
 * A tag belonging to an event, stored with ORMLite under its id. A tag can be built from an
 * org.json or a Gson object; both read the same keys and map the type text the same way. saveToBD
 * inserts the tag or overwrites the row with that id. Equality and hashing use only the id.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.json.JSONObject;

public class Tag extends AbstractModel {

	/**
	 * The constant names are lowercase, so they match the "type" strings read by the JSON
	 * constructors.
	 */
	public enum TYPE{
		activity,
		person,
		both
	}

    public static final String ID_FIELD_NAME = "id";
    public static final String EVENT_ID_FIELD_NAME = "eventID";
    public static final String NAME_FIELD_NAME = "name";


	/**
	 * This id is the primary key that createOrUpdate in saveToBD matches on. It is taken from the
	 * JSON "tagID" key.
	 */
	@DatabaseField(id = true)
	private int id;

    @DatabaseField
    private int eventID;
	
	@DatabaseField
	private String name;
	
	@DatabaseField
	private String color;
	
	@DatabaseField
	private TYPE type;
	
	public Tag(){
		
	}
	
	public Tag(int id, int eventID, String name, String color, TYPE type) {
		this.id = id;
        this.eventID = eventID;
		this.name = name;
		this.color = color;
		this.type = type;
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException when "tagID" or "eventID" is not numeric text.
	 */
	public Tag(JSONObject json){
		this.id = Integer.parseInt(getWithEH(json, "tagID"));
        this.eventID = Integer.parseInt(getWithEH(json, "eventID"));
		this.name = getWithEH(json, "name");
		this.color = getWithEH(json, "color");
		
		// A type string other than "person", "activity" or "both" is stored as person.
		switch (getWithEH(json, "type")) {
		case "person":
			this.type = TYPE.person;
			break;
		case "activity":
			this.type = TYPE.activity;
			break;
		case "both":
			this.type = TYPE.both;
            break;
		default:
			this.type = TYPE.person;
			break;
		}
	}
	
	/**
	 * Same mapping as the org.json constructor, so a tag read from either source gets the same
	 * fields.
	 */
	public Tag(JsonObject json){
		this.id = Integer.parseInt(getWithEH(json, "tagID"));
        this.eventID = Integer.parseInt(getWithEH(json, "eventID"));
		this.name = getWithEH(json, "name");
		this.color = getWithEH(json, "color");
		
		switch (getWithEH(json, "type")) {
		case "person":
			this.type = TYPE.person;
			break;
		case "activity":
			this.type = TYPE.activity;
			break;
		case "both":
			this.type = TYPE.both;
			break;
		default:
			this.type = TYPE.person;
			break;
		}
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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
	
	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
	
	/**
	 * Returns false for type both, even though both includes activities.
	 */
	public boolean isForActivity(){
		return (this.type == TYPE.activity); 
	}

	public TYPE getType() {
		return type;
	}

	public void setType(TYPE type) {
		this.type = type;
	}

    /**
     * A SQLException is printed and swallowed, so the caller cannot tell whether the save
     * happened.
     */
    public void saveToBD(Context applicationContext) {
        DatabaseHelper helper = ContentHelper.getDbHelper(applicationContext);

        try {
            helper.getTagDao().createOrUpdate(this);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

	@Override
	public boolean equals(Object obj) {
		// Two tags with the same id are equal even if their name, color or type differ. This
		// matches hashCode, which returns the id. Each comparison writes a debug log line.
		if (!(obj instanceof Tag))
			return false;
		Log.d("EQUALS", "TAGID1 == '"+ this.getId() +"', TAGID2 == '"+ ((Tag) obj).getId() +"'");
		return ((Tag) obj).getId() == this.getId();
	}

	@Override
	public int hashCode() {
		return this.getId();
	}

	@Override
	public String toString() {
		return "NAME = "+ name +", TYPE = "+ type;
	}
}
