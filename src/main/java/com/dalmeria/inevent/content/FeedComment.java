package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;

/**
 * A comment under a feed post. Comments are only kept in memory.
 */
public class FeedComment extends AbstractModel {

	private int feedCommentID;
	private int personID;
	private String name;
	private String image;
	private String text;

	public FeedComment(JsonObject json) {
		feedCommentID = Integer.parseInt(getWithEH(json, "feedCommentID"));
		personID = parseInt(getWithEH(json, "personID"), 0);
		name = getWithEH(json, "name");
		image = getWithEH(json, "image");
		text = getWithEH(json, "text");
	}

	public int getFeedCommentID() {
		return feedCommentID;
	}

	public int getPersonID() {
		return personID;
	}

	public String getName() {
		return name;
	}

	public String getImage() {
		return image;
	}

	public String getText() {
		return text;
	}
}
