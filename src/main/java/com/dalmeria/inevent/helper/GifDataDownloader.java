/*
 * Background task that downloads the bytes at the first URL argument through ByteArrayHttpClient
 * and passes them to onPostExecute. The result is null when the URL is null or the download runs
 * out of memory.
 */
package com.dalmeria.inevent.helper;

import android.os.AsyncTask;
import android.util.Log;

public class GifDataDownloader extends AsyncTask<String, Void, byte[]> {

    private static final String TAG = "GifDataDownloader";

    @Override
    protected byte[] doInBackground(String... params) {
        byte[] data = null;

        // Needs at least one argument; calling execute with none throws here.
        String gifUrl = params[0];

        if (gifUrl != null) {
            try {
                data = ByteArrayHttpClient.get(gifUrl);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "GifDecode OOM: " + gifUrl, e);
            }
        }

        return data;
    }
}
