package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;

import org.json.JSONObject;

import retrofit2.Response;

/**
 * Sends and removes news: messages from the staff to an event, to an activity's people or to one
 * person.
 */
public class News {

	public interface OnRemoveListener {
		void onRemove(boolean sucessRemoveNews);
	}

	public static void createForEvent(String tokenID, String eventID, String message, DefAPI api) {
		create(tokenID, "eventID", eventID, null, message, api);
	}

	public static void createForActivity(String tokenID, String activityID, String message, DefAPI api) {
		create(tokenID, "activityID", activityID, null, message, api);
	}

	public static void createForPerson(String tokenID, String eventID, String personID, String message, DefAPI api) {
		create(tokenID, "eventID", eventID, personID, message, api);
	}

	private static void create(String tokenID, String targetKey, String targetID, String personID, String message, DefAPI api) {
		HttpClientHelper helper = new HttpClientHelper(DefAPI.HOST);
		helper.addParamForGet("action", "news.create");
		helper.addParamForGet("tokenID", tokenID);
		helper.addParamForGet(targetKey, targetID);
		if (personID != null)
			helper.addParamForGet("personID", personID);
		helper.addParamForPost("message", message);
		api.newRequest(helper, 1, api.getDelegateReceiver());
	}

	/**
	 * The listener hears true when the server answers 200.
	 */
	public static void remove(String tokenID, int newsID, final Activity activity, final OnRemoveListener listener) {
		HttpClientHelper helper = new HttpClientHelper(DefAPI.HOST);
		helper.addParamForGet("action", "news.remove");
		helper.addParamForGet("tokenID", tokenID);
		helper.addParamForGet("newsID", String.valueOf(newsID));
		DefAPI api = new DefAPI(new Delegate() {
			@Override
			public Context getContext() {
				return activity;
			}

			@Override
			public void requestResults(boolean isOnline, Response<String> response, JSONObject result, String value) {
				listener.onRemove(isOnline && response.code() == 200);
			}
		});
		api.newRequest(helper, 0, api.getDelegateReceiver());
	}
}
