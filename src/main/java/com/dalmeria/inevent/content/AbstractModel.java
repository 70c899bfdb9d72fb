/*
 * Base class for the content models, with shared helpers: access to one SharedPreferences file
 * named after this package, lenient reads of JSON fields from both org.json and Gson objects,
 * reflective field reads, accent-free lowercase text, and number parsing with a fallback.
 */
package com.dalmeria.inevent.content;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.text.Normalizer;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CommitPrefEdits")
public abstract class AbstractModel
{
	protected Activity activity = null;

	protected static SharedPreferences prepareGenericLoad(Activity activity) throws NullPointerException
	{
		return activity.getSharedPreferences(AbstractModel.class.getPackage().getName(), 0);
	}

	protected static String prepareLoad(int id, Activity activity, Class<?> model) throws NullPointerException
	{
		// The key is a dot, the model's full class name, another dot and the id, so id 7 of Badge
		// reads ".com.dalmeria.inevent.content.Badge.7". The result is null when nothing was
		// stored under that key.
		return activity.getSharedPreferences(AbstractModel.class.getPackage().getName(), 0).getString("." + model.getName() + "." + id, null);
	}

	protected SharedPreferences.Editor prepareInsert(Activity activity) throws NullPointerException
	{
		// The first non-null activity is kept and reused by later calls, even if a different one
		// is passed. When none is kept and none is passed, a NullPointerException is thrown.
		if (this.activity == null)
		{
			if (activity != null)
			{
				this.activity = activity;
			}
			else
			{
				throw new NullPointerException();
			}
		}
		return this.activity.getSharedPreferences(AbstractModel.class.getPackage().getName(), 0).edit();
	}

	protected String getWithEH(JSONObject object, String index)
	{
		String out = "";
		try
		{
			out = object.get(index).toString();
		}
		catch (JSONException e)
		{
		}
		return out;
	}

	protected static String getWithEH(JsonObject object, String index)
	{
		String out = "";
		try
		{
			// For a missing key get returns null, and the NullPointerException that follows is
			// caught, so the result is an empty string, as in the org.json version.
			out = object.get(index).getAsString();
		}
		catch (Exception e)
		{

		}
		return out;
	}

	protected Object getValueOfField(String fieldName) throws NoSuchFieldException, IllegalAccessException, IllegalArgumentException
	{
		Class<?> objClass = getClass();
		// getDeclaredField sees only the fields declared on the runtime class itself, not the ones
		// inherited from a superclass.
		Field field = objClass.getDeclaredField(fieldName);
		field.setAccessible(true);
		Object out = field.get(this);
		field.setAccessible(false);
		return out;
	}

	protected String normalize(String string)
	{
		// NFD splits each accented letter into a base letter and a combining mark, and the regex
		// drops the marks, so "Ação" becomes "acao".
		return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
	}

	/**
	 * Returns def when the string is null or not a whole number, so ("12a", 0) gives 0.
	 */
	int parseInt(String string, int def)
	{
		try
		{
			def = Integer.parseInt(string);
		} catch (NumberFormatException e)
		{

		}
		return def;
	}

	long parseLong(String string, long def)
	{
		try
		{
			def = Long.parseLong(string);
		} catch (NumberFormatException e)
		{

		}
		return def;
	}
}
