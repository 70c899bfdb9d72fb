/*
 * Stand-in for sromku's Simple Facebook (simple-fb 4.x), a sign-in service that is not rebuilt
 * here and reaches no network. A login ends with the access token that a run sets
 * (setAccessToken, or the system property facebook.access.token) and fails when none is set;
 * the profile carries the id that a run sets (setProfileId, or facebook.profile.id).
 */
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;

import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import java.util.ArrayList;
import java.util.List;

public class SimpleFacebook {

    private static final SimpleFacebook instance = new SimpleFacebook();
    private static SimpleFacebookConfiguration configuration;
    private static String accessToken;
    private static String profileId;

    public static void setAccessToken(String token) {
        accessToken = token;
    }

    public static void setProfileId(String id) {
        profileId = id;
    }

    public static void setConfiguration(SimpleFacebookConfiguration config) {
        configuration = config;
    }

    public static SimpleFacebook getInstance() {
        return instance;
    }

    /** Logins open no activity here, so the one given is not needed. */
    public static SimpleFacebook getInstance(Activity activity) {
        return instance;
    }

    public void login(OnLoginListener listener) {
        String token = accessToken != null ? accessToken : System.getProperty("facebook.access.token");
        if (token == null || token.isEmpty()) {
            listener.onFail("No Facebook access token set for this run");
            return;
        }
        List<Permission> accepted = configuration != null ? configuration.permissions : new ArrayList<Permission>();
        listener.onLogin(token, new ArrayList<>(accepted), new ArrayList<Permission>());
    }

    public void getProfile(OnProfileListener listener) {
        String id = profileId != null ? profileId : System.getProperty("facebook.profile.id");
        if (id == null || id.isEmpty()) {
            listener.onFail("No Facebook profile id set for this run");
            return;
        }
        listener.onComplete(new Profile(id));
    }

    /** A login here opens no Facebook activity, so no result belongs to it. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
