/*
 * Starts or schedules the check-in upload from system broadcasts. Each onReceive builds a fresh
 * UploadIntentHelper, then starts SyncCheckInService holding a wake lock when the Wi-Fi supplicant
 * reaches COMPLETED, or arms the repeating upload alarm after boot.
 */
package com.dalmeria.inevent.offlinesync;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.support.v4.content.WakefulBroadcastReceiver;

public class UploadActionsBroadcastReceiver extends WakefulBroadcastReceiver {

    /**
     * Reassigned at the start of every onReceive; calling the receive methods directly before that
     * would find it null.
     */
    private UploadIntentHelper uploadIntentHelper;

    public void receiveSupplicatState(Context context, Intent intent) {
        // EXTRA_NEW_STATE holds a SupplicantState enum value, so the identity comparison is
        // enough; other states such as SCANNING start nothing.
        if (intent.getExtras().get(WifiManager.EXTRA_NEW_STATE) == SupplicantState.COMPLETED) {
            this.startWakefulService(context, this.uploadIntentHelper.getIntentServiceUpload());
        }
    }

    public void receiveActionBoot(Context context, Intent intent) {
        this.uploadIntentHelper.schedulleUpload();
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        uploadIntentHelper = new UploadIntentHelper(alarmManager, context.getApplicationContext());

        //The code bellow waits until the state of the Wi-Fi supplicant node is "COMPLETED" and then try make the synchronization.

        if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
            this.receiveSupplicatState(context, intent);
        } else if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            this.receiveActionBoot(context, intent);
        }
    }
}
