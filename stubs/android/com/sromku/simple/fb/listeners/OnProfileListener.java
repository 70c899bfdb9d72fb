/*
 * Stand-in for sromku's Simple Facebook (simple-fb 4.x), a sign-in service that is not rebuilt
 * here: receives the profile; callers override what they need.
 */
package com.sromku.simple.fb.listeners;

import android.util.Log;

import com.sromku.simple.fb.entities.Profile;

public class OnProfileListener {

    public void onComplete(Profile profile) {
    }

    public void onFail(String reason) {
        Log.w("SimpleFacebook", reason);
    }
}
