/*
 * Holds a question asked in an activity and fills it from either an org.json or a Gson object.
 * Three methods build server requests: create posts a new question's text, approve marks this
 * question approved, and remove deletes it. Each one builds an HttpClientHelper request and passes
 * it to the DefAPI callback with that callback's own delegate receiver. Nothing here is saved to
 * the local database.
 */
package com.dalmeria.inevent.content;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.JsonObject;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class Question extends AbstractModel{
	/**
	 * Only the ID and the date are numeric; every other field keeps the text that getWithEH
	 * returns, so counts and flags such as votes, upvoted and approved stay strings.
	 */
	private int questionID;
	private String name;
	private String personID;
	private String image;
	private String headline;
	private String text;
	private String votes;
	private String upvoted;
	private String approved;
	private long date;

	public Question(){
	}

	public Question(JSONObject json){
		// A questionID or date that is not a decimal number makes parseInt or parseLong throw
		// NumberFormatException, and the object is not built; the Gson constructor below reads the
		// same keys in the same order.
		questionID = Integer.parseInt(getWithEH(json, "questionID"));
		personID = getWithEH(json, "personID");
		name = getWithEH(json, "name");
		image = getWithEH(json, "image");
		headline = getWithEH(json, "headline");
		text = getWithEH(json, "text");
		votes = getWithEH(json, "votes");
		upvoted = getWithEH(json, "upvoted");
		approved = getWithEH(json, "approved");
		date = Long.parseLong(getWithEH(json, "date"));
	}
	
	public Question(JsonObject json){
		questionID = Integer.parseInt(getWithEH(json, "questionID"));
		personID = getWithEH(json, "personID");
		name = getWithEH(json, "name");
		image = getWithEH(json, "image");
		headline = getWithEH(json, "headline");
		text = getWithEH(json, "text");
		votes = getWithEH(json, "votes");
		upvoted = getWithEH(json, "upvoted");
		approved = getWithEH(json, "approved");
		date = Long.parseLong(getWithEH(json, "date"));
	}

	public static void create(String tokenID, String activityID, String question, DefAPI callback){
		HttpClientHelper httpClient = new HttpClientHelper("api.host.example");
		httpClient.addParamForGet("action", "question.create");
		httpClient.addParamForGet("tokenID", tokenID);
		// activityID is passed on as given, with no conversion, while the question text goes in
		// the post body.
		httpClient.addParamForGet("activityID", activityID);
		httpClient.addParamForPost("text", question);
		callback.newRequest(httpClient, 1, callback.getDelegateReceiver());
	}

	public void approve(String tokenID, DefAPI callback){
		HttpClientHelper httpClient = new HttpClientHelper("api.host.example");
		httpClient.addParamForGet("action", "question.edit");
		httpClient.addParamForGet("tokenID", tokenID);
		// Uses this object's questionID, so a constructor or setQuestionID must have set it before
		// the call.
		httpClient.addParamForGet("questionID", String.valueOf(getQuestionID()));
		// The request names the field through "key" and posts its new value, here "approved" with
		// "1".
		httpClient.addParamForGet("key", "approved");
		httpClient.addParamForPost("value", "1");
		callback.newRequest(httpClient, 1, callback.getDelegateReceiver());
	}

	public void remove(String tokenID, DefAPI callback){
		HttpClientHelper httpClient = new HttpClientHelper("api.host.example");
		httpClient.addParamForGet("action", "question.remove");
		httpClient.addParamForGet("tokenID", tokenID);
		httpClient.addParamForGet("questionID", String.valueOf(getQuestionID()));
		// Unlike create and approve, this passes 0 as the second argument of newRequest and posts
		// no body.
		callback.newRequest(httpClient, 0, callback.getDelegateReceiver());
	}

	// Getters and setters
	public int getQuestionID(){
		return questionID;
	}

	public void setQuestionID(int questionID){
		this.questionID = questionID;
	}

	public String getName(){
		return name;
	}

	public void setName(String name){
		this.name = name;
	}

	public String getPersonID(){
		return personID;
	}

	public void setPersonID(String personID){
		this.personID = personID;
	}

	public String getImage(){
		return image;
	}

	public void setImage(String image){
		this.image = image;
	}

	public String getText(){
		return text;
	}

	public void setText(String text){
		this.text = text;
	}

	public String getVotes(){
		return votes;
	}

	public void setVotes(String votes){
		this.votes = votes;
	}

	public String getUpvoted(){
		return upvoted;
	}

	public void setUpvoted(String upvoted){
		this.upvoted = upvoted;
	}

	public String getApproved(){
		return approved;
	}

	public void setApproved(String approved){
		this.approved = approved;
	}

	public String getHeadline(){
		return headline;
	}

	public void setHeadline(String headline){
		this.headline = headline;
	}

    public long getDate() {
		return date;
	}
    
    public void setDate(long date) {
		this.date = date;
	}

}
