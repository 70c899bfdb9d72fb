/*
 * Holds a material record decoded from either org.json or Gson input, stores it with ORMLite, and
 * sends create, upload and remove requests to the server through DefAPI. Each request method puts
 * the action, token and ids into an HttpClientHelper as GET parameters and any content as POST
 * fields. It then hands the helper to api.newRequest with the receiver taken from api, so results
 * arrive through that receiver rather than as return values. Tags live only in memory in tagList
 * and are not a column, so a Material created with the no-arg constructor has a null tagList.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.util.Base64;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Material extends AbstractModel {

	public static final String ID_FIELD_NAME = "materialID";
	
	/**
	 * Filled only by the JSON constructors; saveToBD does not store it.
	 */
	private List<Tag> tagList;
	
	/**
	 * The key comes from the server's materialID and is not generated by the database, so
	 * createOrUpdate replaces the row that has the same id.
	 */
	@DatabaseField(id = true, generatedId = false)
	private int materialID;
	@DatabaseField
	private int activityID;
	@DatabaseField
	private int eventID;
	@DatabaseField
	private String name;
	@DatabaseField
	private String extension;
	@DatabaseField
	private String url;
	@DatabaseField
	private long date;
	
	public Material() {
	}
	
	/**
	 * org.json variant: non-numeric ids or date throw NumberFormatException. A missing tags array
	 * leaves tagList empty, and an element that fails to read stops the loop but keeps the tags
	 * already added.
	 */
	public Material(JSONObject json) {
		super();
		tagList = new ArrayList<Tag>();
		materialID = Integer.parseInt(getWithEH(json, "materialID"));
		activityID = Integer.parseInt(getWithEH(json, "activityID"));
		eventID = Integer.parseInt(getWithEH(json, "eventID"));
		name = getWithEH(json, "name");
		extension = getWithEH(json, "extension");
		url = getWithEH(json, "url");
		date = Long.parseLong(getWithEH(json, "date"));
		try {
			JSONArray jArray = json.getJSONArray("tags");
			for (int i=0;i<jArray.length();i++) {
				Tag t = new Tag(jArray.getJSONObject(i));
				tagList.add(t);
			}
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Gson variant: numbers go through parseInt and parseLong with 0 as the second argument,
	 * unlike the Integer.parseInt calls above. Here tags is required, because json.get returns
	 * null for a missing key and getAsJsonArray then throws.
	 */
	public Material(JsonObject json) {
		super();
		tagList = new ArrayList<Tag>();
		materialID = parseInt(getWithEH(json, "materialID"), 0);
		activityID = parseInt(getWithEH(json, "activityID"), 0);
		eventID = parseInt(getWithEH(json, "eventID"), 0);
		name = getWithEH(json, "name");
		extension = getWithEH(json, "extension");
		url = getWithEH(json, "url");
		date = parseLong(getWithEH(json, "date"), 0L);
		
		JsonArray array = json.get("tags").getAsJsonArray();
		for (int i = 0; i < array.size(); i++) {
			Tag t = new Tag(array.get(i).getAsJsonObject());
			tagList.add(t);
		}
	}
	
	/**
	 * Only the annotated columns are written, so tags are lost on save. An SQLException is printed
	 * and not passed on.
	 */
	public void saveToBD(Activity activity) {
		DatabaseHelper dh = ContentHelper.getDbHelper(activity);
		Dao<Material, Integer> materialDao;
		try {
			materialDao = dh.getMaterialDao();
			materialDao.createOrUpdate(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Attaches the material to an activity; createForEvent below sends the same request with
	 * eventID in place of activityID.
	 */
	public static void create(int activityID, String name, String extension, String url, String tokenID, DefAPI api) {
		HttpClientHelper helper = new HttpClientHelper("backend.example");
		helper.addParamForGet("action", "material.create");
		helper.addParamForGet("tokenID", tokenID);
		helper.addParamForGet("activityID", String.valueOf(activityID));
		helper.addParamForPost("name", name);
		helper.addParamForPost("extension", extension);
		helper.addParamForPost("url", url);
		api.newRequest(helper, 1, api.getDelegateReceiver());
	}
	
	public static void createForEvent(int eventID, String name, String extension, String url, String tokenID, DefAPI api) {
		HttpClientHelper helper = new HttpClientHelper("backend.example");
		helper.addParamForGet("action", "material.create");
		helper.addParamForGet("tokenID", tokenID);
		helper.addParamForGet("eventID", String.valueOf(eventID));
		helper.addParamForPost("name", name);
		helper.addParamForPost("extension", extension);
		helper.addParamForPost("url", url);
		api.newRequest(helper, 1, api.getDelegateReceiver());
	}
	
	/**
	 * Sends the file at path with its name and a 0,0,0,0 crop box.
	 */
	public static void uploadFile(String name, String path, String tokenID, DefAPI api) {
		HttpClientHelper helper = new HttpClientHelper("backend.example");
		File file = new File(path);
		
		helper.addParamForGet("action", "file.create");
		helper.addParamForGet("tokenID", tokenID);
		helper.addParamForGet("name", name);
		helper.addParamForGet("x", "0");
		helper.addParamForGet("y", "0");
		helper.addParamForGet("width", "0");
		helper.addParamForGet("height", "0");
		// The file travels in Base64 as the form field "file", as Photo.upload sends a picture.
		byte[] data = new byte[(int) file.length()];
		// If the file does not exist, FileInputStream throws FileNotFoundException, and if the
		// file shrinks before it is read, readFully throws EOFException. Both are IOExceptions and
		// take the early-return path below.
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				in.readFully(data);
			} finally {
				// Closing in finally releases the stream whether readFully succeeds or throws.
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Nothing is sent; the caller hears of the failure as an offline result.
			if (api.getDelegateReceiver() != null) {
				api.getDelegateReceiver().requestResults(false, null, new JSONObject(), null);
			}
			return;
		}
		// NO_WRAP keeps the Base64 text on one line; the DEFAULT flag would insert a line break
		// every 76 characters.
		helper.addParamForPost("file", Base64.encodeToString(data, Base64.NO_WRAP));
		api.newRequest(helper, 1, api.getDelegateReceiver());
	}
	
	/**
	 * Only sends the request; the local row stays until something else deletes it.
	 */
	public void remove(String tokenID, DefAPI api) {
		HttpClientHelper helper = new HttpClientHelper("backend.example");
		helper.addParamForGet("action", "material.remove");
		helper.addParamForGet("tokenID", tokenID);
		helper.addParamForGet("materialID", String.valueOf(getMaterialID()));
		api.newRequest(helper, 0, api.getDelegateReceiver());
	}
	
	public int getEventID() {
		return eventID;
	}


	public void setEventID(int eventID) {
		this.eventID = eventID;
	}


	public int getActivityID() {
		return activityID;
	}


	public void setActivityID(int activityID) {
		this.activityID = activityID;
	}


	public int getMaterialID() {
		return materialID;
	}


	public void setMaterialID(int materialID) {
		this.materialID = materialID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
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

	public List<Tag> getTagList() {
		return tagList;
	}

	/**
	 * Checks each tag in turn with Tag.equals. A null tagList, as on a Material built without
	 * JSON, gives false.
	 */
	public boolean hasTag(Tag tag) {
		if (tagList != null) {
			for (Tag t:tagList) {
				if (t.equals(tag)) {
					return true;
				}
			}
		}
		return false;
	}
}
