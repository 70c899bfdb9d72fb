package com.dalmeria.inevent.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalmeria.inevent.network.DefAPI;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Builds the HTTP clients of the app. Every Retrofit instance goes to one base URL: the system
 * property "inevent.api.url", or by default the API of DefAPI.HOST.
 */
public class NetworkHelper {

    private static OkHttpClient okHttp;

    private static String getBaseUrl() {
        return System.getProperty("inevent.api.url", "https://" + DefAPI.HOST + "/" + DefAPI.PATH);
    }

    public static synchronized OkHttpClient getOkHttp(Context context) {
        if (okHttp == null)
            okHttp = new OkHttpClient();
        return okHttp;
    }

    public static Retrofit getRetrofit(Context context) {
        return build(getOkHttp(context));
    }

    public static Retrofit getRetrofitOld() {
        return build(getOkHttp(null));
    }

    /**
     * The old-style host strings all stand for the same backend, so url does not change the base.
     */
    public static Retrofit getCustomRetrofit(String url) {
        return build(getOkHttp(null));
    }

    public static Retrofit getRetrofitWithDownloadProgress(final ProgressResponseBody.ProgressListener listener) {
        OkHttpClient client = getOkHttp(null).newBuilder().addNetworkInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                okhttp3.Response response = chain.proceed(chain.request());
                return response.newBuilder().body(new ProgressResponseBody(response.body(), listener)).build();
            }
        }).build();
        return build(client);
    }

    /**
     * Callbacks run on the main thread, as Retrofit does by itself only where it detects Dalvik.
     */
    private static Retrofit build(OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(client)
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        new Handler(Looper.getMainLooper()).post(command);
                    }
                })
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(new EnvelopeConverterFactory())
                .build();
    }

    /**
     * Reads the answers {"count": n, "data": [...]}. JsonElement types get the whole body; a
     * List of a model gets each object of data through the model's JsonObject constructor; a
     * model gets data[0], or null when data is empty. Without a data key the whole body is used.
     */
    static class EnvelopeConverterFactory extends Converter.Factory {

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            if (type instanceof Class && JsonElement.class.isAssignableFrom((Class<?>) type)) {
                return new Converter<ResponseBody, JsonElement>() {
                    @Override
                    public JsonElement convert(ResponseBody value) throws IOException {
                        return parse(value);
                    }
                };
            }
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == List.class) {
                final Constructor<?> constructor = jsonConstructor(((ParameterizedType) type).getActualTypeArguments()[0]);
                if (constructor == null)
                    return null;
                return new Converter<ResponseBody, List<Object>>() {
                    @Override
                    public List<Object> convert(ResponseBody value) throws IOException {
                        JsonElement data = data(parse(value));
                        if (!data.isJsonArray())
                            return null;
                        List<Object> list = new ArrayList<>();
                        for (JsonElement item : data.getAsJsonArray())
                            if (item.isJsonObject())
                                list.add(create(constructor, item.getAsJsonObject()));
                        return list;
                    }
                };
            }
            final Constructor<?> constructor = jsonConstructor(type);
            if (constructor == null)
                return null;
            return new Converter<ResponseBody, Object>() {
                @Override
                public Object convert(ResponseBody value) throws IOException {
                    JsonElement data = data(parse(value));
                    if (data.isJsonArray()) {
                        JsonArray array = data.getAsJsonArray();
                        data = array.size() > 0 ? array.get(0) : null;
                    }
                    return data != null && data.isJsonObject() ? create(constructor, data.getAsJsonObject()) : null;
                }
            };
        }

        private static JsonElement parse(ResponseBody value) throws IOException {
            try {
                return new JsonParser().parse(value.charStream());
            } finally {
                value.close();
            }
        }

        private static JsonElement data(JsonElement body) {
            if (body.isJsonObject() && body.getAsJsonObject().has("data"))
                return body.getAsJsonObject().get("data");
            return body;
        }

        private static Constructor<?> jsonConstructor(Type type) {
            if (!(type instanceof Class))
                return null;
            try {
                Constructor<?> constructor = ((Class<?>) type).getDeclaredConstructor(JsonObject.class);
                constructor.setAccessible(true);
                return constructor;
            } catch (NoSuchMethodException e) {
                return null;
            }
        }

        private static Object create(Constructor<?> constructor, JsonObject json) throws IOException {
            try {
                return constructor.newInstance(json);
            } catch (InvocationTargetException e) {
                throw new IOException("Cannot read " + constructor.getDeclaringClass().getSimpleName(), e.getCause());
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IOException(e);
            }
        }
    }
}
