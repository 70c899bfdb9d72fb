/*
 * Stand-in for the Facebook Android SDK's share dialog, a share service that is not rebuilt
 * here: the app creates one for its activity and never shows it.
 */
package com.facebook.share.widget;

import android.app.Activity;

public class ShareDialog {

    public ShareDialog(Activity activity) {
    }
}
