/*
 * Shows long toasts with the app's own toast layout. One Toast is kept per calling context class
 * in a lazily created static map, so a screen that repeats messages reuses and retexts the same
 * toast.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeria.inevent.R;

import java.util.HashMap;
import java.util.Map;

public class ToastHelper {
	private static boolean init = false;
	private static Map<String, Toast> toasts;
	/**
	 * The toast is built on the application context and placed bottom-center, 100 pixels up. It is
	 * then stored under the caller's class name before it is returned.
	 */
	private static Toast create(Context context) {
		Toast toast = new Toast(context.getApplicationContext());
		View toastView = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.toast, null);
		toast.setView(toastView);
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
		
		toasts.put(context.getClass().getName(), toast);
		return toast;
	}
	public static void make(String text, Context context) {
		if (!init) {
			toasts = new HashMap<String, Toast>();
			init = true;
		}
		
		// Two instances of the same activity class share one entry and therefore one toast.
		Toast toast = toasts.get(context.getClass().getName());
		if (toast == null)
			toast = create(context);
		
		toast.setDuration(Toast.LENGTH_LONG);
		((TextView) toast.getView().findViewById(R.id.toastMessage)).setText(text);
		toast.show();
	}
	/**
	 * This is the same as the text overload, but the text comes from the string resource refID.
	 */
	public static void make(int refID, Context context) {
		if (!init) {
			toasts = new HashMap<String, Toast>();
			init = true;
		}
		
		Toast toast = toasts.get(context.getClass().getName());
		if (toast == null)
			toast = create(context);
		
		toast.setDuration(Toast.LENGTH_LONG);
		((TextView) toast.getView().findViewById(R.id.toastMessage)).setText(context.getString(refID));
		toast.show();
	}
}
