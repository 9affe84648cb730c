package app.network;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import lib.core.api.ApiService;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Retrofit services. Callbacks run on the main thread, as they do on a device.
 */
public class ApiClient {

    /**
     * A configured API host: "http://" is added when it has no scheme, and the path ends in "/".
     */
    public static ApiService getApiService(String host) {
        String url = host.startsWith("http") ? host : "http://" + host;
        return getApiServiceDirect(url.endsWith("/") ? url : url + "/");
    }

    /**
     * The base URL is used as it is. One that Retrofit cannot take (it does not parse, or its path
     * does not end in "/") fails each call through its callback.
     */
    public static ApiService getApiServiceDirect(String baseUrl) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        boolean parses = HttpUrl.parse(baseUrl) != null && baseUrl.endsWith("/");
        if (!parses) {
            client.addInterceptor(chain -> {
                throw new IOException("Base URL does not parse: " + baseUrl);
            });
        }
        Handler main = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(parses ? baseUrl : "http://localhost/")
                .client(client.build())
                .callbackExecutor(main::post)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
    }
}
