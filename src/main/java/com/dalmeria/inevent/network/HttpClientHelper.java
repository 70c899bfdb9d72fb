/*
 * Collects query and form parameters in two maps and then runs one blocking Retrofit call against
 * a base URL. addParam writes a pair into both maps, the ForGet and ForPost variants into one.
 * executeGet sends only the query map; executePost sends the query map in the URL and the post map
 * as a form body. Both return null when the call throws IOException.
 */
package com.dalmeria.inevent.network;

import android.util.Log;

import com.dalmeria.inevent.helper.NetworkHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public class HttpClientHelper {
    public static final boolean debug = false;
    /**
     * The maps live as long as the helper, so reusing one instance resends earlier pairs, and
     * putting an existing key overwrites its value.
     */
    private Map<String, String> dataPost = new HashMap<>();
    private Map<String, String> dataGet = new HashMap<>();
    private String url, path;
    private Retrofit retrofit;

    public HttpClientHelper(String url) {
        this.init();

        this.url = url;
    }

    public HttpClientHelper(String url, String host) {
        this.init();
        this.url = url;
        this.path = host;
    }

    public HttpClientHelper(String url, String host, boolean debug) {
        this.init();
        this.url = url;
        this.path = host;
    }

    private void init() {
        Log.d("HCH", "Using old API.");
    }

    public void addParam(String key, String val) {
        this.dataPost.put(key, val);
        this.dataGet.put(key, val);
    }

    public void addParamForGet(String key, String val) {
        this.dataGet.put(key, val);
    }

    public void addParamForPost(String key, String val) {
        this.dataPost.put(key, val);
    }


    public Response<String> executePost() {
        Service service = null;
        if (url.equals(DefAPI.HOST))
            service = NetworkHelper.getRetrofitOld().create(Service.class);
        else
            service = NetworkHelper.getCustomRetrofit(url).create(Service.class);

        Response<String> response = null;

        try {
            // execute() blocks the calling thread, so this must run off the main thread, as
            // DefAPI's doInBackground does.
            response = service.post(dataGet, dataPost).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // HTTP error codes still produce a Response; only an IOException leaves this null.
        return response;

    }


    public Response<String> executeGet() {
        Service service = null;
        if (url.equals(DefAPI.HOST))
            service = NetworkHelper.getRetrofitOld().create(Service.class);
        else
            service = NetworkHelper.getCustomRetrofit(url).create(Service.class);
        Response<String> response = null;
        try {
            // Same blocking rule as executePost; only the query map is sent.
            response = service.get(dataGet).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

    public interface Service {

        /**
         * The "." path resolves against the Retrofit base URL, so both calls target the base URL
         * itself.
         */
        @GET(".")
        Call<String> get(@QueryMap Map<String, String> getData);


        @FormUrlEncoded
        @POST(".")
        Call<String> post(@QueryMap Map<String, String> getData, @FieldMap Map<String, String> postData);
    }

}
