/*
 * Keeps small app-wide flags in the package-named SharedPreferences file (first launch, permission
 * given, last seen count) and sends ally content to the server through DefAPI.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;

import org.json.JSONArray;

public class Ally
{
	public static boolean firstTime(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Ally.class.getPackage().getName(), 0);
		// Reads true only until the flag is written, so the first call returns true and every
		// later call returns false.
		boolean firstTime = sharedPreferences.getBoolean("firstTime", true);
		if (firstTime)
		{
			sharedPreferences.edit().putBoolean("firstTime", false).apply();
		}
		return firstTime;
	}

	public static boolean allowed(Context context)
	{
		return context.getSharedPreferences(Ally.class.getPackage().getName(), 0).getBoolean("allowed", false);
	}

	public static void allow(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Ally.class.getPackage().getName(), 0);
		sharedPreferences.edit().putBoolean("allowed", true).apply();
	}

	public static boolean hasChanged(Context context, int count)
	{
		boolean hasChaged = false;
		SharedPreferences sharedPreferences = context.getSharedPreferences(Ally.class.getPackage().getName(), 0);
		int countOnFile = sharedPreferences.getInt("count", -1);
		// Stores count and returns true when nothing was saved yet or the saved value differs.
		// With 3 saved, count 4 returns true, and a second call with 4 returns false.
		if (countOnFile == -1 || countOnFile != count)
		{
			hasChaged = true;
			sharedPreferences.edit().putInt("count", count).apply();
		}
		return hasChaged;
	}

	public static void sync(String tokenID, int eventID, JSONArray content, DefAPI defapi)
	{
		HttpClientHelper http = new HttpClientHelper("inevent.us");
		http.addParamForGet("action", "ally.sync");
		http.addParamForGet("tokenID", tokenID);
		http.addParamForGet("eventID", String.valueOf(eventID));
		http.addParamForPost("content", content.toString());
		// The request goes out with code 1 and the caller's DefAPI receiver, so the results reach
		// that DefAPI's delegate.
		defapi.newRequest(http, 1, defapi.getDelegateReceiver());
	}
}
