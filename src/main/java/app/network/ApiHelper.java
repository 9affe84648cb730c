/*
 * Runs every backend request. Each call puts its parameters, including a fixed "type" value, into
 * a HashMap, encodeParams turns the map into JSON and encrypts it, and the result is posted
 * through an ApiClient service inside a Retrofit enqueue. String replies are decrypted and mapped
 * to models by parseObject or parseList before a callback receives them. Most calls use
 * LoadingDialog.getHost(), while registerDevice and notifyServer take a host. fetchLocation,
 * fetchAppInfo and reportConnection go through getApiServiceDirect and get typed bodies or none.
 * registerDevice saves the session through AppPrefs.saveUser, and later requests read the user id,
 * token and location back from AppPrefs.
 */
package app.network;

import android.content.Context;
import android.text.TextUtils;

import app.loading.LoadingDialog;
import app.model.AdInfo;
import app.model.BaseResponse;
import app.model.LocationInfo;
import app.model.ServerConfig;
import app.model.SessionInfo;
import app.model.SiteInfo;
import app.core.prefs.AppPrefs;
import app.util.AesHmacCipher;
import app.util.Logger;
import app.util.ToastUtils;
import app.util.VpnDetector;

import com.overdreams.sharpvpn.R;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fsm1969.ServerHolder;
import fsm1969.model.ServerInfo;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ApiHelper {

    /**
     * Used by calls whose reply carries nothing the caller needs, only success or failure.
     */
    public interface ResultCallback {
        void onFailure();
        void onSuccess();
    }


    public interface LocationCallback {
        void onFailure();
        void onSuccess(LocationInfo locationInfo);
    }

    public interface ServerListCallback {
        void onFailure();
        void onSuccess(ArrayList<ServerInfo> list);
    }

    /**
     * Unlike most calls, the reply is not encrypted text: the service returns a LocationInfo
     * already mapped by its converter, so parseObject is not involved. The access key from
     * AppPrefs is the only parameter.
     */
    public static void fetchLocation(LocationCallback callback) {
        String token = AppPrefs.getAccessKey();
        ApiClient.getApiServiceDirect(AesHmacCipher.decodeBase64(LoadingDialog.baseUrl)).getLocation(token).enqueue(new Callback<LocationInfo>() {
            @Override
            public void onFailure(Call<LocationInfo> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onResponse(Call<LocationInfo> call, Response<LocationInfo> response) {
                // isSuccessful() reports whether the HTTP status was successful; only then is the body read.
                if (response.isSuccessful()) {
                    LocationInfo locationInfo = response.body();
                    // A 2xx reply with an empty body yields a null LocationInfo, which counts as
                    // failure.
                    if (callback != null) {
                        if (locationInfo != null) {
                            callback.onSuccess(locationInfo);
                        } else {
                            callback.onFailure();
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }
        });
    }

    /**
     * Sends device and location details to the given host and, when the reply decrypts to a
     * SessionInfo, saves it with AppPrefs.saveUser before calling onSuccess, so the callback
     * already sees the stored session. Transport errors, non-2xx replies and replies that
     * parseObject cannot decrypt or parse all end in onFailure.
     */
    public static void registerDevice(String host, String deviceId, ResultCallback callback) {
        // The location is whatever AppPrefs holds now; its getters give "" for missing parts, so
        // the request still goes out before any location has been fetched.
        LocationInfo locationInfo = AppPrefs.getLocation();
        String detectVpn = VpnDetector.isVpnActive() ? "1" : "0";
        HashMap params = new HashMap();
        params.put("device_id", deviceId);
        params.put("country", locationInfo.getCountryName());
        params.put("city", locationInfo.getCity());
        params.put("isp", locationInfo.getIspName());
        params.put("type", "aodqei");
        params.put("isVPN", detectVpn);
        params.put("mobile_type", android.os.Build.MODEL);
        params.put("android_version", "" + android.os.Build.VERSION.SDK_INT);
        // The same "310" is sent as "version" by verifyServer, so the two literals must change
        // together.
        params.put("app_version", "310");
        String postData = ApiHelper.encodeParams(params);

        ApiClient.getApiService(host).registerDevice(postData).enqueue(new Callback<String>() {
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    BaseResponse res = (BaseResponse) ApiHelper.parseObject(response.body(), SessionInfo.class);
                    // parseObject returns null on any decrypt or parse error, which lands in the
                    // else branch.
                    if (res != null) {
                        SessionInfo sessionInfo = (SessionInfo) res;
                        AppPrefs.saveUser(sessionInfo);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }
        });
    }

    /**
     * Unlike the other calls, this one shows a toast on failure: error_api for a non-2xx reply and
     * error_network for a transport error, while success shows nothing. The context is kept by the
     * Retrofit callback until the reply arrives.
     */
    public static void sendFeedback(Context context, final String msg, final String email, ResultCallback callback) {
        String userId = AppPrefs.getUserId();
        String token = AppPrefs.getUserToken();
        final HashMap params = new HashMap();
        params.put("user_id", userId);
        params.put("token", token);
        params.put("contents", msg);
        params.put("type", "hhhqoeiqlkq");
        params.put("email", email);
        String postData = encodeParams(params);

        ApiClient.getApiService(LoadingDialog.getHost()).sendFeedback(postData).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
                else {
                    ToastUtils.showToastByIdQuietly(context, R.string.error_api);
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Logger.logError("CC", "onFailure: " + t.getMessage());
                ToastUtils.showToastByIdQuietly(context, R.string.error_network);
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    public interface AppInfoCallback {
        void onFailure();
        void onSuccess(SiteInfo result);
    }
    /**
     * Sends an empty string to getSiteInfo on the decoded base URL, and the reply arrives as a
     * SiteInfo mapped by the service's converter.
     */
    public static void fetchAppInfo(AppInfoCallback callback) {
        ApiClient.getApiServiceDirect(AesHmacCipher.decodeBase64("aHR0cHM6Ly9hcGkuZ2l0aHViLmNvbQ==")).getSiteInfo("").enqueue(new Callback<SiteInfo>() {
            @Override
            public void onResponse(Call<SiteInfo> call, Response<SiteInfo> response) {
                if (response.isSuccessful()) {
                    SiteInfo siteInfo = response.body();
                    if (callback != null) {
                        if (siteInfo != null) {
                            callback.onSuccess(siteInfo);
                        } else {
                            callback.onFailure();
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }

            @Override
            public void onFailure(Call<SiteInfo> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Success goes to onResult(ServerConfig), and every failure path calls onResult(false);
     * nothing in this class calls onResult(true).
     */
    public interface ServerCallback {
        void onResult(ServerConfig config);
        void onResult(boolean success);
    }

    /**
     * Requests a server config for the current server. ServerHolder.getCurrentServer() must be non-null
     * here, unlike in verifyServer.
     */
    public static void fetchServer(final ServerCallback callback) {
        LocationInfo locationInfo = AppPrefs.getLocation();

        HashMap params = new HashMap();
        params.put("user_id", AppPrefs.getUserId());
        params.put("token", AppPrefs.getUserToken());
        // A null current server throws NullPointerException here, synchronously, before any
        // request is queued, so the callback is never called.
        params.put("name", ServerHolder.getCurrentServer().getName());
        params.put("type", "lasdjfoqwi");
        params.put("city", locationInfo.getCity());
        params.put("isp", locationInfo.getIspName());
        params.put("country", locationInfo.getCountryName());
        String postData = encodeParams(params);

        ApiClient.getApiService(LoadingDialog.getHost()).getServer(postData).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    // A 2xx reply that fails to decrypt or parse gives null and is reported as
                    // onResult(false).
                    ServerConfig serverInfo = (ServerConfig) ApiHelper.parseObject(response.body(), ServerConfig.class);
                    if (callback != null) {
                        if (serverInfo != null) {
                            callback.onResult(serverInfo);
                        } else {
                            callback.onResult(false);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        });
    }

    /**
     * Callback type used by verifyServer.
     */
    public interface UpdateCallback {
        void onFailure();
        void onSuccess(ServerConfig config);
    }

    public interface AdInfoCallback {
        void onSuccess(AdInfo info);
        void onFailure(String str);
    }
    /**
     * Sends only the user id. The callback is called without a null check on every path, so it
     * must not be null, and failures always pass "" as the message.
     */
    public static void fetchAdInfo(AdInfoCallback callback) {
        HashMap params = new HashMap();
        params.put("user_id", AppPrefs.getUserId());
        params.put("type", "calkeowqel");
        String postData = encodeParams(params);

        ApiClient.getApiService(LoadingDialog.getHost()).getAdInfo(postData).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    AdInfo adInfo = (AdInfo) ApiHelper.parseObject(response.body(), AdInfo.class);
                    if (adInfo != null) {
                        callback.onSuccess(adInfo);
                    } else {
                        callback.onFailure("");
                    }
                } else {
                    callback.onFailure("");
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                callback.onFailure("");
            }
        });
    }

    public static void verifyServer(final UpdateCallback callback) {
        LocationInfo locationInfo = AppPrefs.getLocation();
        // Unlike fetchServer, a missing current server is allowed here and is sent as an empty
        // server_ip.
        String ipServer = ServerHolder.getCurrentServer() != null ? ServerHolder.getCurrentServer().getIp() : "";

        HashMap params = new HashMap();
        params.put("user_id", AppPrefs.getUserId());
        params.put("token", AppPrefs.getUserToken());
        params.put("server_ip", ipServer);
        params.put("type", "nqoepowie");
        params.put("version", "310");
        params.put("city", locationInfo.getCity());
        params.put("isp", locationInfo.getIspName());
        params.put("country", locationInfo.getCountryName());
        String postData = encodeParams(params);

        ApiClient.getApiService(LoadingDialog.getHost()).verifyServer(postData).enqueue(new Callback<String>() {
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    ServerConfig serverInfo = (ServerConfig) ApiHelper.parseObject(response.body(), ServerConfig.class);
                    // A reply counts as success only if it parses and has non-empty configData; a
                    // parsed config with "" there goes to onFailure.
                    if (serverInfo != null &&  !TextUtils.isEmpty(serverInfo.getConfigData())) {
                            if (callback != null) {
                                callback.onSuccess(serverInfo);
                            }
                    } else {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }
        });

    }

    /**
     * Fetches the encrypted server list, wraps each ServerConfig in a new ServerInfo in reply
     * order, and stores the result with AppPrefs.setServerList before onSuccess. For example, a
     * reply with three configs saves and returns three ServerInfo objects.
     */
    public static void fetchServerList(String userId, String token, ServerListCallback callback) {
        HashMap params = new HashMap();
        params.put("user_id", userId);
        params.put("type", "jaieoqwl");
        params.put("token", token);
        String postData = encodeParams(params);

        ApiClient.getApiService(LoadingDialog.getHost()).getServerList(postData).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    // parseList returns null on any error and an empty list for "[]"; both cases
                    // reach onFailure and leave the stored server list unchanged.
                    ArrayList<ServerConfig> list = (ArrayList<ServerConfig>) ApiHelper.parseList(response.body(), ServerConfig.class);
                    ArrayList<ServerInfo> fullServerList = new ArrayList<>();

                    if (list != null && list.size() > 0) {
                        for (ServerConfig config: list) {
                            ServerInfo info = new ServerInfo();
                            info.setConfig(config);
                            fullServerList.add(info);
                        }
                        AppPrefs.setServerList(fullServerList);
                        if (callback != null) {
                            callback.onSuccess(fullServerList);
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });

    }

    /**
     * Reports a check result (mode and value) with the user's location and the current server ip,
     * or "" when there is none. The reply body is Void, so only the HTTP status decides success.
     */
    public static void submitCheck(String checkMode, String checkValue, final ResultCallback callback) {
        LocationInfo locationInfo = AppPrefs.getLocation();
        String serverIp = ServerHolder.getCurrentServer() != null ? ServerHolder.getCurrentServer().getIp() : "";

        HashMap params = new HashMap();
        params.put("user_id", AppPrefs.getUserId());
        params.put("token", AppPrefs.getUserToken());
        params.put("server_ip", serverIp); 
        params.put("type", "sjeoqwjrjq");
        params.put("city", locationInfo.getCity());
        params.put("isp", locationInfo.getIspName());
        params.put("country", locationInfo.getCountryName());
        params.put("check_mode", checkMode);
        params.put("check_value", checkValue);
        String postData = encodeParams(params);

        ApiClient.getApiService(LoadingDialog.getHost()).submitCheck(postData).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });

    }

    /**
     * Posts only the fixed type value to the given host, with no user data, and reports whether
     * the HTTP status was successful.
     */
    public static void notifyServer(String host, final ResultCallback callback) {
        HashMap params = new HashMap();
        params.put("type", "tqowioqjl");
        String postData = ApiHelper.encodeParams(params);

        ApiClient.getApiService(host).notifyServer(postData).enqueue(new Callback<Void>() {
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }
        });
    }

    /**
     * Posts a fixed type value to the given host through getApiServiceDirect and ignores the
     * outcome, since both handlers are empty. pingServers calls it once per listed host.
     */
    public static void reportConnection(String host) {
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "dct");
        String payload = encodeParams(params);

        ApiClient.getApiServiceDirect(host).reportConnection(payload).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

            }
        });
    }

    /**
     * Serializes the map with Gson and encrypts the JSON with AesHmacCipher.encrypt. For
     * {"type":"dct"}, the JSON text {"type":"dct"} is what gets encrypted. If either step throws,
     * the stack trace is printed and "" is returned, and callers post that empty string without
     * checking it.
     */
    public static String encodeParams(HashMap<String, String> params) {
         String result = "";
        try {
            String json = new GsonBuilder().create().toJson(params);
            result = AesHmacCipher.encrypt(json);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Decrypts the reply, reads it as a JSON array and maps each element with Gson to targetType.
     * getString(i) on an object element yields its JSON text, which Gson parses again. Any
     * failure, including one bad element, returns null instead of a partial list, while "[]"
     * returns an empty list.
     */
    public static ArrayList<?> parseList(String raw, Class<?> targetType) {
        ArrayList<Object> list = null;

        try {
            String buffer = AesHmacCipher.decrypt(raw);
            JSONArray jsonArray = new JSONArray(buffer);
            list = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                Object element = new Gson().fromJson(jsonArray.getString(i), targetType);
                list.add(element);
            }
        } catch (Exception e) {
            e.printStackTrace();
            list = null;
        }

        return list;
    }

    /**
     * Decrypts the reply and maps it with Gson. Any exception leaves the result null, which every
     * caller checks before casting it to the model it asked for.
     */
    public static Object parseObject(String raw, Class<?> targetType) {
        Object data = null;

        try {
            String buffer = AesHmacCipher.decrypt(raw);
            data = new Gson().fromJson(buffer, targetType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Shuffles the host list from AppPrefs and starts one thread per host right away. Each thread
     * sleeps for its own offset and then calls reportConnection, so requests go out one interval
     * apart in shuffled order. With an interval of 1000 and three hosts, the sleeps are 0, 1000
     * and 2000, since Thread.sleep counts milliseconds.
     */
    public static void pingServers() {
        ArrayList<String> list = AppPrefs.getFakeServerList();
        // The list returned by AppPrefs is shuffled in place.
        Collections.shuffle(list);
        int delay = AppPrefs.getFakeServerInterval();
        int mills = 0;
        for (final String server : list) {
            try {
                // mills changes after each loop pass, so the thread copies the current offset into
                // this final local.
                final int delay2 = mills;
                new Thread() {
                    public void run() {
                        try {
                            // If interrupted, the thread logs the exception and still calls
                            // reportConnection right away rather than skipping the host.
                            Thread.sleep(delay2);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        reportConnection(server);
                    }
                }.start();
                mills += delay;
            } catch (Exception e){}
        }
    }

}
