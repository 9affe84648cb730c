/*
 * Holds the session that ApiHelper.registerDevice decrypts and saves with AppPrefs.saveUser: id,
 * token, level, location, a tor list and nested UpdateInfo. It extends BaseResponse, so
 * registerDevice's cast of the parsed reply to BaseResponse and then to SessionInfo holds. The
 * location getters return "" for null or empty values.
 */
package app.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class SessionInfo extends BaseResponse {
    @SerializedName("id")
    public String sessionId;
    @SerializedName("token")
    public String token;
    @SerializedName("level")
    public String level;
    @SerializedName("country")
    public String country;
    @SerializedName("city")
    public String city;
    /**
     * Private, unlike its neighbours, so callers read it only through getIsp().
     */
    @SerializedName("isp")
    private String isp;
    @SerializedName("tor_list")
    public String torList;

    @SerializedName("appinfo")
    public UpdateInfo appInfo;

    /**
     * Defaults to 1 when the reply has no "fake_mode" key.
     */
    @SerializedName("fake_mode")
    public int fakeMode = 1;

    public String getCity() {
        if (TextUtils.isEmpty(city))
            return "";
        else
            return city;
    }

    public String getCountry() {
        if (TextUtils.isEmpty(country))
            return "";
        else
            return country;
    }

    public String getIsp() {
        if (TextUtils.isEmpty(isp))
            return "";
        else
            return isp;
    }

    /**
     * Unlike the location getters, this returns the raw value, which is null when the reply omits
     * "tor_list".
     */
    public String getTorList(){
        return torList;
    }


}
