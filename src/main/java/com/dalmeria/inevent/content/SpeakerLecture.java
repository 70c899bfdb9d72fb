/*
 * Stores one speaker-to-lecture link as its own ORMLite row, so a speaker can be tied to many
 * lectures and a lecture to many speakers.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

public class SpeakerLecture {
	
	public static final String SPEAKER_ID_FIELD_NAME = "speaker_id";
	
	public static final String LECTURE_ID_FIELD_NAME = "lecture_id";
	
	@DatabaseField(generatedId = true)
	private int id;
	
	/**
	 * A foreign field: ORMLite stores only the related object's ID in the speaker_id column and
	 * not the whole speaker.
	 */
	@DatabaseField(foreign = true)
	private Speaker speaker;
	
	@DatabaseField(foreign = true)
	private Lecture lecture;
	
	public SpeakerLecture() {
		
	}
	
	public SpeakerLecture(Speaker speaker, Lecture lecture) {
		this.speaker = speaker;
		this.lecture = lecture;
	}
	
	public void saveToBD(Activity a) {
		DatabaseHelper dbHelper = ContentHelper.getDbHelper(a);
		try {
			Dao<SpeakerLecture, Integer> speakerLectureDao = dbHelper.getSpeakerLectureDao();
			// Any SQLException is printed and not rethrown, so the caller cannot tell whether the
			// link was stored.
			speakerLectureDao.createOrUpdate(this);
		}catch (SQLException e1){
			e1.printStackTrace();
		}
	}
	

}
