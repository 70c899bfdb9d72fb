/*
 * Models a live stream of a lecture, with its stream addresses, its recording and its time span.
 * It is built from an org.json object and stored through ORMLite by saveToBD.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.json.JSONObject;

public class Stream extends AbstractModel{
	public static final String ID_FIELD_NAME = "streamID";

	/**
	 * The server assigns this key, so createOrUpdate replaces the row that has the same streamID
	 * instead of adding a new one.
	 */
	@DatabaseField(foreign = false, id = true, generatedId = false)
	private int streamID;
	
	@DatabaseField
	private int lectureID;
	
	@DatabaseField
	private String rtmp;
	
	@DatabaseField
	private String rtsp;
	
	@DatabaseField
	private String recording;
	
	@DatabaseField
	private long dateBegin;
	
	@DatabaseField
	private long dateEnd;

	public Stream(){
	}
	
	public Stream(JSONObject json){
		// The JSON keys differ from the field names: activityStreamID fills streamID and
		// activityID fills lectureID. An ID or date that is not a decimal number throws
		// NumberFormatException, and no Stream is built.
		streamID = Integer.parseInt(getWithEH(json, "activityStreamID"));
		lectureID = Integer.parseInt(getWithEH(json, "activityID"));
		rtmp = getWithEH(json, "rtmp");
		rtsp = getWithEH(json, "rtsp");
		recording = getWithEH(json, "recording");
		dateBegin = Long.parseLong(getWithEH(json, "dateBegin"));
		dateEnd = Long.parseLong(getWithEH(json, "dateEnd"));
	}
	
	// Getters and Setters
	public int getStreamID(){
		return streamID;
	}

	public void setStreamID(int streamID){
		this.streamID = streamID;
	}

	public int getLectureID(){
		return lectureID;
	}

	public void setLectureID(int lectureID){
		this.lectureID = lectureID;
	}

	public String getRtmp(){
		return rtmp;
	}

	public void setRtmp(String rtmp){
		this.rtmp = rtmp;
	}

	public String getRtsp(){
		return rtsp;
	}

	public void setRtsp(String rtsp){
		this.rtsp = rtsp;
	}

	public String getRecording(){
		return recording;
	}

	public void setRecording(String recording){
		this.recording = recording;
	}

	public long getDateBegin(){
		return dateBegin;
	}

	public void setDateBegin(long dateBegin){
		this.dateBegin = dateBegin;
	}

	public long getDateEnd(){
		return dateEnd;
	}

	public void setDateEnd(long dateEnd){
		this.dateEnd = dateEnd;
	}
	
	/**
	 * Takes any Context, not only an Activity. createOrUpdate inserts or updates by streamID, and
	 * a SQLException is printed and not rethrown, so the caller gets no sign of failure.
	 */
	public void saveToBD(Context c){
		DatabaseHelper dbHelper = ContentHelper.getDbHelper(c);
		try{
			Dao<Stream, Integer> streamDao = dbHelper.getStreamDao();
			streamDao.createOrUpdate(this);
		}catch (SQLException e1){
			e1.printStackTrace();
		}
	}

}
