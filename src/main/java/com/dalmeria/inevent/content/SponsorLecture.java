/*
 * A join row that links a lecture to a sponsor through two ORMLite foreign fields; unlike the
 * speaker links, it has no save method of its own.
 */
package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;

public class SponsorLecture {
	
	public static final String TAG = "SponsorLecture";
	
	public static final String SPONSOR_ID_FIELD = "sponsor_id";
	public static final String LECTURE_ID_FIELD = "lecture_id";
	
	@DatabaseField(generatedId = true)
	private int id;
	
	/**
	 * Only the lecture's ID is stored, in the column named by LECTURE_ID_FIELD; the same holds for
	 * sponsor.
	 */
	@DatabaseField(foreign = true)
	private Lecture lecture;
	
	@DatabaseField(foreign = true)
	private Sponsor sponsor;
	
	public SponsorLecture() {
		
	}
	
	public SponsorLecture(Lecture lecture, Sponsor sponsor) {
		this.lecture = lecture;
		this.sponsor = sponsor;
	}

	public Lecture getLecture() {
		return lecture;
	}

	public void setLecture(Lecture lecture) {
		this.lecture = lecture;
	}

	public Sponsor getSponsor() {
		return sponsor;
	}

	public void setSponsor(Sponsor sponsor) {
		this.sponsor = sponsor;
	}
	
	

}
