package com.dalmeria.inevent.helper;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a whole response body, e.g. a GIF. Blocking: call it off the main thread.
 */
public class ByteArrayHttpClient {

    private static final String TAG = "ByteArrayHttpClient";

    /**
     * @return the body, or null when the request fails or the answer is not 2xx
     */
    public static byte[] get(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.w(TAG, "HTTP " + code + " for " + url);
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "Download failed: " + url, e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
