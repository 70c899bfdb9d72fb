/*
 * Runs one HTTP call per AsyncTask: newRequest wraps an HttpClientHelper and a Delegate in an
 * InEventAPIRequest and executes it. doInBackground picks executeGet or executePost by the method
 * code, then parses the body into a JSONObject. onPostExecute runs on the main thread, reads the
 * fields that doInBackground filled, and either posts an UnauthorizedEvent on a 401 or hands the
 * online flag, raw response, parsed JSON and caller value to the Delegate.
 */
package com.dalmeria.inevent.network;

import android.os.AsyncTask;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.helper.Logger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import retrofit2.Response;

public class DefAPI {
    private static final String TAG = "DefAPI";
    public static final String HOST = "inevent.us";
    public static final String HOST_DEBUG = "192.168.57.1";
    public static final String PATH = "api/";
    public static final int VERSION = 2;

    /**
     * Only read back by getDelegateReceiver; newRequest gives the task its own delegate argument,
     * not this field.
     */
    private Delegate delegateReceiver;

    public DefAPI(Delegate delegateReceiver) {
        this.delegateReceiver = delegateReceiver;
    }

    public Delegate getDelegateReceiver() {
        return this.delegateReceiver;
    }

    /**
     * Method codes for InEventAPIRequest; any other int falls to the default branch and runs a
     * GET.
     */
    public static final int GET = 0;
    public static final int POST = 1;


    public final void newRequest(HttpClientHelper clientHelper, int requestType, Delegate delegate) {
        InEventAPIRequest task = new InEventAPIRequest(clientHelper, requestType, delegate);
        // The empty string reaches doInBackground as params but is never read; every input travels
        // in the constructor fields.
        task.execute("");
    }


    /**
     * Static nested, so a task holds no reference to a DefAPI. The constructors differ only in
     * which of delegate, value and isForSync they set; without a delegate, onPostExecute delivers
     * nothing.
     */
    public static class InEventAPIRequest extends AsyncTask<String, String, String> {
        private HttpClientHelper client = null;
        private int method = GET;
        private Delegate delegateReceiver = null;
        private Response<String> response = null;
        private JSONObject result = null;
        /**
         * Opaque caller data, handed back untouched as the last argument of requestResults; only
         * the four-argument String constructor sets it.
         */
        private String value = null;
        /**
         * When true, requestResults is skipped, but a 401 still posts the UnauthorizedEvent.
         */
        private boolean isForSync = false;
        /**
         * Starts true and is cleared only when no Response object came back at all.
         */
        private boolean hasInternet = true;

        public InEventAPIRequest(HttpClientHelper client, int method) {
            super();
            this.client = client;
            this.method = method;
        }

        public InEventAPIRequest(HttpClientHelper client, int method, Delegate delegate) {
            super();

            this.client = client;
            this.method = method;
            this.delegateReceiver = delegate;
        }

        public InEventAPIRequest(HttpClientHelper client, int method, Delegate delegate, String value) {
            super();

            this.client = client;
            this.method = method;
            this.delegateReceiver = delegate;
            this.value = value;
        }

        public InEventAPIRequest(HttpClientHelper client, int method, Delegate delegate, boolean isForSync) {
            super();
            this.isForSync = isForSync;
            this.client = client;
            this.method = method;
            this.delegateReceiver = delegate;
        }


        @Override
        protected String doInBackground(String... params) {
            if (this.delegateReceiver != null) {
                this.delegateReceiver.getContext();
            }

            switch (this.method) {
                case GET:
                    this.response = this.client.executeGet();
                    break;
                case POST:
                    this.response = this.client.executePost();
                    break;
                default:
                    this.response = this.client.executeGet();
            }

            // Leaves result non-null in every case: a null response makes body() throw, and a
            // non-JSON body makes the constructor throw, so both end with an empty JSONObject.
            try {
                this.result = new JSONObject(this.response.body());

            } catch (Exception e) {
                this.result = new JSONObject();
            }

            // The return value is always null, so onPostExecute reads the response and result
            // fields instead of its parameter.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // A null response comes from HttpClientHelper after an IOException; the next line
                // then throws, the catch logs it, and delivery still runs with isOnline false.
                if (this.response == null)
                    hasInternet = false;
                // Returning here means the delegate never receives a 401; other error codes fall
                // through to requestResults with their Response.
                if (response.code() == 401 && this.delegateReceiver.getContext() != null) {
                    EventBus.getDefault().post(new InEvent.UnauthorizedEvent());

                    return;
                }
            } catch (Exception e) {
                Logger.d(TAG, "NO INTERNET CONNECTION!");
            }

            if (!isForSync && this.delegateReceiver != null) {
                delegateReceiver.requestResults(this.hasInternet, this.response, this.result, this.value);
            }
        }


    }
}
