package com.dalmeria.inevent.helper;

import android.content.Context;
import android.os.AsyncTask;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.TrackingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that queues tracking records and sends them in batches through the event
 * bus.
 */
public class Tracking {

	public static class Data {
		public int eventID;
		public String target;
		public int targetID;
		public long date;
		public Data(int eventID, String target, int targetID, long date) {
			this.eventID = eventID;
			this.target = target;
			this.targetID = targetID;
			this.date = date;
		}
	}
	
	private static Tracking tracking = null;
	
	/**
	 * Synchronized list so track can add from other threads while dispatch drains it.
	 */
	private List<Data> dataList = null;
	private String tokenID = "";
	
	private Tracking(Context context) {
		dataList = Collections.synchronizedList(new ArrayList<Data>());
		Person authenticatedUser = GlobalContents.getGlobalContents(context).getAuthenticatedUser();
		if (authenticatedUser != null)
			tokenID = authenticatedUser.getTokenID();
	}

	/**
	 * Not synchronized; two threads calling it at once before the first instance exists could each
	 * create one.
	 */
	public static Tracking getInstance(Context context) {
		if (tracking == null) {
			tracking = new Tracking(context);
		}
		// the token follows the user signed in now (after a sign-out, the next one to sign in)
		Person authenticatedUser = GlobalContents.getGlobalContents(context).getAuthenticatedUser();
		if (authenticatedUser != null)
			tracking.tokenID = authenticatedUser.getTokenID();
		return tracking;
	}
	
	public void dispatch() {
		new AsyncTask<Object, Object, Object>() {
	        @Override
	        protected Object doInBackground(Object[] params) {
				// Iteration is held under the list's lock, so a track call during the drain waits.
				synchronized (dataList) {
				Iterator<Data> iterator = dataList.iterator();
				try {
					// prepare the data to track
					JSONArray content = new JSONArray();
					while(iterator.hasNext()) {
						JSONObject jsonObject = new JSONObject();
						Data data = iterator.next();
				    	jsonObject.put("eventID", String.valueOf(data.eventID));
				    	jsonObject.put("target", data.target);
				    	jsonObject.put("targetID", String.valueOf(data.targetID));
				    	// Dates are stored in milliseconds but sent in seconds, e.g. 1500000000000
				    	// becomes "1500000000".
				    	jsonObject.put("date", String.valueOf(data.date / 1000L));
				    	content.put(jsonObject);
						// remove item from list
						synchronized (this) {
							iterator.remove();
						}
					}
					// hand the data over to the tracking service
					if (content.length() != 0)
						EventBus.getDefault().post(new TrackingService.DispatchTrackingEvent(tokenID, content.toString()));
				} catch (JSONException e) {
			    	// On a JSON error all queued records are dropped.
			    	dataList = Collections.synchronizedList(new ArrayList<Data>());
			    	return null;
				}
				}
				return null;
	        }
		}.execute();
	}

	public void track(Tracking.Data data) {
		// add data
		dataList.add(data);
	}
	
}
