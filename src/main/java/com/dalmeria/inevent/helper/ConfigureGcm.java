package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the device for push messages once and keeps the registration id, which sign-in and
 * sign-up send as the device key.
 */
public class ConfigureGcm {

    private static final String TAG = "ConfigureGcm";
    // Project number of the push sender.
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String PROPERTY_REG_ID = "registration_id";

    private static ConfigureGcm instance;

    public static synchronized ConfigureGcm getInstance() {
        if (instance == null) {
            instance = new ConfigureGcm();
        }
        return instance;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(ConfigureGcm.class.getName(), Context.MODE_PRIVATE);
    }

    /**
     * @return the stored registration id, or "" when the device is not registered yet
     */
    public String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Registers in the background when no id is stored yet, and stores the id it gets.
     */
    public void make(Activity activity) {
        final Context context = activity.getApplicationContext();
        if (!getRegistrationId(context).isEmpty()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String regId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
                    getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).apply();
                } catch (IOException e) {
                    Log.e(TAG, "Registration failed", e);
                }
            }
        }).start();
    }
}
