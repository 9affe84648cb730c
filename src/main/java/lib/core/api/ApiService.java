package lib.core.api;

import app.model.LocationInfo;
import app.model.SiteInfo;
import app.util.TripleDesCipher;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The backend's calls. Every API call posts an encodeParams body, told apart by its "type" field;
 * answers are encrypted text or ignored. The default domain is stored encrypted, as AppPrefs keeps
 * domains; the system properties api.domain and api.backup point a run elsewhere.
 */
public interface ApiService {
    String defaultDomain = TripleDesCipher.encrypt(System.getProperty("api.domain", "http://127.0.0.1:8080/"));

    static String getDefaultDomain() {
        return TripleDesCipher.decrypt(defaultDomain);
    }

    static String getBackupDomain() {
        return System.getProperty("api.backup", "");
    }

    @GET("check")
    Call<LocationInfo> getLocation(@Query("access_key") String token);

    @GET
    Call<SiteInfo> getSiteInfo(@Url String path);

    @POST("api")
    Call<String> registerDevice(@Body String body);

    @POST("api")
    Call<Void> sendFeedback(@Body String body);

    @POST("api")
    Call<String> getServer(@Body String body);

    @POST("api")
    Call<String> getAdInfo(@Body String body);

    @POST("api")
    Call<String> verifyServer(@Body String body);

    @POST("api")
    Call<String> getServerList(@Body String body);

    @POST("api")
    Call<Void> submitCheck(@Body String body);

    @POST("api")
    Call<Void> notifyServer(@Body String body);

    @POST("api")
    Call<Void> reportConnection(@Body String body);
}
