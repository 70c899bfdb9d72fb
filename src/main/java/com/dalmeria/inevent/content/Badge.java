/*
 * A badge counter for one person in one event, stored locally through ORMLite and kept in step
 * with the server. Badges come in either as Gson objects or as a list in a BadgeListSaveEvent
 * delivered to the EventBus handler, and each one is written with saveToBD. clear resets one badge
 * locally and then tells the server.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.EventService;
import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Response;

public class Badge extends AbstractModel
{
	/**
	 * Primary key, so createOrUpdate replaces the row that has the same personBadgeID.
	 */
	@DatabaseField(id = true)
	private int personBadgeID;
	@DatabaseField
	private int personID;
	@DatabaseField
	private int eventID;
	@DatabaseField
	private String target;
	@DatabaseField
	private int count;

	public static final String TAG = "Badge";

	public Badge(){}

	public Badge(int personBadgeID, int personID, int eventID, String target, int count)
	{
		this.personBadgeID = personBadgeID;
		this.personID = personID;
		this.eventID = eventID;
		this.target = target;
		this.count = count;
	}

	public Badge(JsonObject object)
	{
		// getWithEH yields an empty string for a missing key, and Integer.parseInt then throws
		// NumberFormatException, so all four numeric keys must be present.
		personBadgeID = Integer.parseInt(getWithEH(object, "personBadgeID"));
		personID = Integer.parseInt(getWithEH(object, "personID"));
		eventID = Integer.parseInt(getWithEH(object, "eventID"));
		target = getWithEH(object, "target");
		count = Integer.parseInt(getWithEH(object, "count"));
	}

	/**
	 * ASYNC mode runs the handler on an EventBus background thread, which keeps the database
	 * writes off the main thread.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onBadgeListSave(EventService.BadgeListSaveEvent ev)
	{
		Log.d(TAG, "onBadgeListSave triggered!");
		// A null context or a null response body makes the handler do nothing.
		if (ev.context != null && ev.response.body() != null)
		{
			for (Badge badge : ev.response.body())
			{
				badge.saveToBD(ev.context);
			}
		}
	}

	/** Zera o contador, salva localmente e avisa o servidor.*/
	public void clear(Person user, final Activity activity)
	{
		// A null user makes the method do nothing, not even the local reset. The local save runs
		// before the request, so the count is zero locally whatever the server answers, and the
		// delegate ignores the result.
		if (user != null)
		{
			Badge.this.count = 0;
			Badge.this.saveToBD(activity);
			HttpClientHelper http = new HttpClientHelper("inevent.us");
			http.addParamForGet("action", "person.badge.clear");
			http.addParamForGet("tokenID", user.getTokenID());
			http.addParamForGet("eventID", String.valueOf(eventID));
			http.addParamForGet("target", target);
			DefAPI api = new DefAPI(new Delegate() {
				@Override
				public void requestResults(boolean success, Response<String> response, JSONObject bodyObject, String message) {
				}

				@Override
				public DefAPI getAPI() {
					return null;
				}

				@Override
				public Context getContext() {
					return activity;
				}

				@Override
				public void bitmapDelegate(Bitmap bitmap, int targetType, int typeID) {
				}
			});
			api.newRequest(http, 0, api.getDelegateReceiver());
		}
	}

	public void saveToBD(Context context)
	{
		DatabaseHelper dh = ContentHelper.getDbHelper(context);
		try
		{
			// A SQLException is only printed, and the caller is not told that the save failed.
			dh.getBadgeDao().createOrUpdate(this);
		} catch (SQLException e1)
		{
			e1.printStackTrace();
		}
	}

	public int getPersonBadgeID()
	{
		return personBadgeID;
	}

	public void setPersonBadgeID(int personBadgeID)
	{
		this.personBadgeID = personBadgeID;
	}

	public int getPersonID()
	{
		return personID;
	}

	public void setPersonID(int personID)
	{
		this.personID = personID;
	}

	public int getEventID()
	{
		return eventID;
	}

	public void setEventID(int eventID)
	{
		this.eventID = eventID;
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

}
