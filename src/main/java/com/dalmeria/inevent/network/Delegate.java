/*
 * Callback base for DefAPI requests: subclasses must supply a Context and accept results, while
 * getAPI and bitmapDelegate are optional hooks with empty defaults.
 */
package com.dalmeria.inevent.network;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONObject;

import retrofit2.Response;

public abstract class Delegate {

    public abstract Context getContext();

    public abstract void requestResults(boolean isOnline, Response<String> response, JSONObject result, String value);

    public DefAPI getAPI() {
        return null;
    }

    public void bitmapDelegate(Bitmap bitmap, int code, int requestCode) {}
}
