/*
 * A join row that links one speaker to one event in an ORMLite table and can save itself through
 * saveToBD.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

public class SpeakerEvent {
	
	/**
	 * These match the column names ORMLite derives for the foreign fields speaker and event, for
	 * use in queries.
	 */
	public static final String SPEAKER_ID_FIELD_NAME = "speaker_id";
	
	public static final String EVENT_ID_FIELD_NAME = "event_id";
	
	@DatabaseField(generatedId = true)
	private int id;
	
	@DatabaseField(foreign = true)
	private Speaker speaker;
	
	@DatabaseField(foreign = true)
	private Event event;
	
	public SpeakerEvent() {
		
	}
	
	public SpeakerEvent(Speaker speaker, Event event) {
		this.speaker = speaker;
		this.event = event;
	}
	
	public void saveToBD(Activity a) {
		DatabaseHelper dbHelper = ContentHelper.getDbHelper(a);
		try {
			Dao<SpeakerEvent, Integer> speakerEventDao = dbHelper.getSpeakerEventDao();
			// The database generates id when the row is inserted. A SQLException is printed and
			// not rethrown.
			speakerEventDao.createOrUpdate(this);
		}catch (SQLException e1){
			e1.printStackTrace();
		}
	}

}
