/*
 * Models a photo that belongs to an event. It is built from an org.json or a Gson object, stored
 * locally through ORMLite, and sent to the server by two static helpers. Each helper builds an
 * HttpClientHelper request and hands it to the DefAPI callback together with that callback's
 * delegate receiver. Identity is the pair of photoID and eventID, which equals and hashCode share.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.util.Base64;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class Photo extends AbstractModel{
	public static final String ID_FIELD_NAME = "photoID";

	/**
	 * The server supplies this key and nothing generates it, so createOrUpdate in saveToBD
	 * overwrites the row that has the same photoID.
	 */
	@DatabaseField(foreign = false, id = true, generatedId = false)
	private int photoID;

	@DatabaseField
	private int eventID;

	@DatabaseField
	private String url;

	@DatabaseField
	private long date;

	/**
	 * This field has no annotation, so it is not a column; it only caches the DAO that saveToBD
	 * fetches.
	 */
	private Dao<Photo, Integer> photoDao;

	public Photo(){
	}

	public Photo(JSONObject object){
		// If an ID or the date is not a decimal number, parseInt or parseLong throws
		// NumberFormatException and no Photo is built; both constructors read the same keys.
		photoID = Integer.parseInt(getWithEH(object, "photoID"));
		eventID = Integer.parseInt(getWithEH(object, "eventID"));
		url = getWithEH(object, "url");
		date = Long.parseLong(getWithEH(object, "date"));
	}
	
	public Photo(JsonObject object){
		photoID = Integer.parseInt(getWithEH(object, "photoID"));
		eventID = Integer.parseInt(getWithEH(object, "eventID"));
		url = getWithEH(object, "url");
		date = Long.parseLong(getWithEH(object, "date"));
	}

	public static void create(String tokenID, int activityID, String url, DefAPI callback){
		HttpClientHelper httpClient = new HttpClientHelper("api.host.example");
		httpClient.addParamForGet("action", "photo.create");
		httpClient.addParamForGet("tokenID", tokenID);
		// The activityID argument is sent under the "eventID" key.
		httpClient.addParamForGet("eventID", String.valueOf(activityID));
		httpClient.addParamForPost("url", url);
		callback.newRequest(httpClient, 1, callback.getDelegateReceiver());
	}
	
	public static void upload(Person owner, ByteArrayOutputStream image, DefAPI callback){
		HttpClientHelper httpClient = new HttpClientHelper("api.host.example");
		// The name depends only on the owner's ID, so person 42 uploads "nova_foto42.png" every
		// time.
		String fileName = "nova_foto" + owner.getPersonID() + ".png";
		httpClient.addParamForGet("action", "file.create");
		httpClient.addParamForGet("tokenID", owner.getTokenID());
		httpClient.addParamForGet("name", fileName);
		// The picture travels in Base64 as the form field "file", since this client posts form
		// fields only.
		httpClient.addParamForPost("file", Base64.encodeToString(image.toByteArray(), Base64.NO_WRAP));
		callback.newRequest(httpClient, 1, callback.getDelegateReceiver());
	}

	public void saveToBD(Activity a){
		DatabaseHelper dbHelper = ContentHelper.getDbHelper(a);
		try{
			photoDao = dbHelper.getPhotoDao();
			// createOrUpdate inserts when no row has this photoID and updates the row otherwise. A
			// SQLException is printed and not rethrown, so the caller gets no sign of failure.
			photoDao.createOrUpdate(this);
		}catch (SQLException e1){
			e1.printStackTrace();
		}
	}
	
	// Getters and Setters
	public int getPhotoID() {
		return photoID;
	}

	public void setPhotoID(int photoID) {
		this.photoID = photoID;
	}

	public int getEventID() {
		return eventID;
	}

	public void setEventID(int eventID) {
		this.eventID = eventID;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	@Override
	public boolean equals(Object o){
		if (this == o){
			return true;
		}
		if (!(o instanceof Photo)){
			return false;
		}
		Photo o2 = (Photo) o;
		return (this.photoID == o2.photoID && this.eventID == o2.eventID);
	}

	@Override
	public int hashCode(){
		int result = photoID;
		// Mixes the same two fields that equals compares, so equal photos hash alike; photoID 5
		// with eventID 2 gives 31*5+2 = 157.
		result = 31 * result + eventID;
		return result;
	}
}
