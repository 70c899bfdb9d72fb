/*
 * Models a quiz together with its answer options and a result count for each option, parsed from
 * an org.json or a Gson object. Static and instance methods build the quiz requests (get, find,
 * create, and adding an option) and pass them to the DefAPI callback with its delegate receiver.
 * Both constructors first read the scalar fields, then fill optionList from "options", and only
 * afterwards copy counts from "results" onto the matching options. For that reason a result can
 * only land on an option that has already been read.
 */
package com.dalmeria.inevent.content;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to represent a quiz, which contains multiple options
 * as answers.
 */
public class Quiz extends AbstractModel{
	private int quizID;
	private int activityID;
	private String text;
	/**
	 * True only when hasAnswered parses to 1; 0 or any other number gives false.
	 */
	private boolean answered;
	private int personAnswer;
	private List<Option> optionList;

	public Quiz(){
	}

	public Quiz(JSONObject json){
		quizID = Integer.parseInt(getWithEH(json, "quizID"));
		activityID = Integer.parseInt(getWithEH(json, "activityID"));
		text = getWithEH(json, "text");
		// A JSONException anywhere in this block is swallowed, and parsing stops at that point
		// while keeping what was already set. If "options" is missing, optionList stays empty; if
		// only "results" is missing, the options keep a count of 0.
		try{
			answered = Integer.parseInt(getWithEH(json, "hasAnswered")) == 1;
			personAnswer = Integer.parseInt(getWithEH(json, "personAnswer"));
			optionList = new ArrayList<Option>();
			if (json.getJSONArray("options") != null){
				for (int i = 0; i < json.getJSONArray("options").length(); i++){
					Option o = new Option();
					o.optionID = Integer.parseInt(json.getJSONArray("options").getJSONObject(i).getString("quizOptionID"));
					o.text = json.getJSONArray("options").getJSONObject(i).getString("text");
					o.image = json.getJSONArray("options").getJSONObject(i).getString("image");
					optionList.add(o);
				}
			}
			if (json.getJSONArray("results") != null){
				for (int i = 0; i < json.getJSONArray("results").length(); i++){
					JSONObject currentObj = json.getJSONArray("results").getJSONObject(i);
					// Searches linearly for the option whose ID equals the result's quizOptionID;
					// the first match takes the count and the search stops. A result that matches
					// no option is dropped. For example, with options 7 and 8 and a single result
					// {quizOptionID "8", count "3"}, option 8 gets 3 and option 7 keeps 0.
					for (int j = 0; j < optionList.size(); j++){
						if (optionList.get(j).optionID == Integer.parseInt(currentObj.getString("quizOptionID"))){
							optionList.get(j).count = Integer.parseInt(currentObj.getString("count"));
							break;
						}
					}
				}
			}
		}catch(JSONException e){
		}
	}
	
	public Quiz(JsonObject json){
		quizID = Integer.parseInt(getWithEH(json, "quizID"));
		activityID = Integer.parseInt(getWithEH(json, "activityID"));
		text = getWithEH(json, "text");

		// There is no try block here, unlike the org.json constructor, so any parse failure
		// propagates to the caller.
		answered = Integer.parseInt(getWithEH(json, "hasAnswered")) == 1;
		personAnswer = Integer.parseInt(getWithEH(json, "personAnswer"));
		optionList = new ArrayList<Option>();
		// Gson's getAsJsonArray returns null for an absent member, so a missing "options" leaves
		// optionList empty and a missing "results" leaves every count at 0.
		if (json.getAsJsonArray("options") != null){
			for (int i = 0; i < json.getAsJsonArray("options").size(); i++){
				Option o = new Option();
				o.optionID = Integer.parseInt(json.getAsJsonArray("options").get(i).getAsJsonObject().get("quizOptionID").getAsString());
				o.text = json.getAsJsonArray("options").get(i).getAsJsonObject().get("text").getAsString();
				o.image = json.getAsJsonArray("options").get(i).getAsJsonObject().get("image").getAsString();
				optionList.add(o);
			}
		}
		if (json.getAsJsonArray("results") != null){
			for (int i = 0; i < json.getAsJsonArray("results").size(); i++){
				JsonObject currentObj = json.getAsJsonArray("results").get(i).getAsJsonObject();
				for (int j = 0; j < optionList.size(); j++){
					if (optionList.get(j).optionID == Integer.parseInt(currentObj.get("quizOptionID").getAsString())){
						optionList.get(j).count = Integer.parseInt(currentObj.get("count").getAsString());
						break;
					}
				}
			}
		}
	}

	public static void get(String tokenID, String quizID, DefAPI callback){
		HttpClientHelper httpClient = new HttpClientHelper("api.host.example");
		httpClient.addParamForGet("action", "quiz.get");
		httpClient.addParamForGet("tokenID", tokenID);
		httpClient.addParamForGet("quizID", quizID);
		// Passes 0 as the second argument of newRequest, whereas find, create and addAnswer pass
		// 1.
		callback.newRequest(httpClient, 0, callback.getDelegateReceiver());
	}

	public static void find(String tokenID, String activityID, DefAPI callback){
		HttpClientHelper httpClient = new HttpClientHelper("api.host.example");
		httpClient.addParamForGet("action", "quiz.find");
		httpClient.addParamForGet("tokenID", tokenID);
		httpClient.addParamForGet("activityID", activityID);
		callback.newRequest(httpClient, 1, callback.getDelegateReceiver());
	}

	public static void create(String tokenID, String activityID, String question, DefAPI callback){
		HttpClientHelper httpClient = new HttpClientHelper("api.host.example");
		httpClient.addParamForGet("action", "quiz.create");
		httpClient.addParamForGet("tokenID", tokenID);
		httpClient.addParamForGet("activityID", activityID);
		httpClient.addParamForPost("text", question);
		callback.newRequest(httpClient, 1, callback.getDelegateReceiver());
	}

	public void addAnswer(String tokenID, String answer, DefAPI callback){
		HttpClientHelper httpClient = new HttpClientHelper("api.host.example");
		// Adds an option under this quiz's ID, so quizID must already be set; the answer text is
		// posted as "text".
		httpClient.addParamForGet("action", "quiz.option.create");
		httpClient.addParamForGet("tokenID", tokenID);
		httpClient.addParamForGet("quizID", String.valueOf(getQuizID()));
		httpClient.addParamForPost("text", answer);
		callback.newRequest(httpClient, 1, callback.getDelegateReceiver());
	}

	// Getters and Setters
	public int getQuizID(){
		return quizID;
	}

	public void setQuizID(int quizID){
		this.quizID = quizID;
	}

	public int getActivityID(){
		return activityID;
	}

	public void setActivityID(int activityID){
		this.activityID = activityID;
	}

	public String getText(){
		return text;
	}

	public void setText(String text){
		this.text = text;
	}

	public boolean hasAnswered(){
		return answered;
	}

	public void setAnswered(boolean answered){
		this.answered = answered;
	}

	public int getPersonAnswer(){
		return personAnswer;
	}

	public void setPersonAnswer(int personAnswer){
		this.personAnswer = personAnswer;
	}

	public List<Option> getOptionList(){
		return optionList;
	}

	public void setOptionList(List<Option> optionList){
		this.optionList = optionList;
	}

	/**
	 * One answer choice; count stays 0 until a matching "results" entry sets it.
	 */
	public static class Option{
		public int optionID;
		public String text;
		public String image;
		public int count;
	}

	@Override
	public boolean equals(Object other){
		if (this == other){
			return true;
		}
		if (!(other instanceof Quiz)){
			return false;
		}
		Quiz o2 = (Quiz) other;
		// Text, answer state and options are ignored: only quizID and activityID decide equality,
		// and hashCode mixes the same two values.
		return (this.quizID == o2.quizID) && (this.activityID == o2.activityID);
	}

	@Override
	public int hashCode(){
		int result = quizID;
		result = 31 * result + activityID;
		return result;
	}
}
