/*
 * Wakeful broadcast receiver for GCM pushes (com.google.android.c2dm.intent.RECEIVE, declared in
 * the manifest): it forwards each push, extras included, to GcmIntentService while a wake lock
 * covers the hand-off.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override public void onReceive(Context context, Intent intent) {

		// The received intent itself is retargeted, so the push's extras reach the service unchanged.
		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());

		startWakefulService(context, (intent.setComponent(comp)));
		setResultCode(Activity.RESULT_OK);
	}

}
