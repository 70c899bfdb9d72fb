/*
 * Stand-in for the Facebook Android SDK, a sign-in and share service that is not rebuilt here:
 * there is no SDK state to set up, so initialising does nothing.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
