/*
 * Stand-in for Google Play services' GoogleCloudMessaging, a push service that is not rebuilt
 * here. Pushes reach the app as Intents whose "message_type" extra names their kind (a plain
 * message when absent). Registration answers the id that a run sets (setRegistrationId, or the
 * system property gcm.registration.id), and fails as an unreachable service when none is set.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final GoogleCloudMessaging instance = new GoogleCloudMessaging();
    private static String registrationId;

    public static void setRegistrationId(String id) {
        registrationId = id;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return instance;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    public String register(String... senderIds) throws IOException {
        String id = registrationId != null ? registrationId : System.getProperty("gcm.registration.id");
        if (id == null || id.isEmpty()) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        return id;
    }
}
