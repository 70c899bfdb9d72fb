/*
 * Wakeful broadcast receiver that forwards each alarm intent, extras included, to
 * InEventAlarmIntent while a wake lock covers the hand-off.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class InEventAlarmReceiver extends WakefulBroadcastReceiver {

	@Override public void onReceive(Context context, Intent intent) {

		// The received intent itself is retargeted, so its extras reach the service unchanged.
		ComponentName comp = new ComponentName(context.getPackageName(), InEventAlarmIntent.class.getName());

		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
		setResultCode(Activity.RESULT_OK);
	}

}
