package app.model;

import android.text.TextUtils;

import d.c.e.x.c_2;

/**
 * Session returned by device registration and saved by AppPrefs.saveUser.
 */
public class SessionInfo extends BaseResponse {
    @c_2("id")
    public String sessionId;
    @c_2("token")
    public String token;
    @c_2("level")
    public String level;
    @c_2("country")
    public String country;
    @c_2("city")
    public String city;
    @c_2("isp")
    private String isp;
    @c_2("tor_list")
    public String torList;

    @c_2("appinfo")
    public UpdateInfo appInfo;

    /**
     * Defaults to 1 when the response omits the field.
     */
    @c_2("fake_mode")
    public int fakeMode = 1;

    /**
     * Like getCountry and getIsp, this returns "" for null or empty.
     */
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
     * Unlike the other getters, this may return null.
     */
    public String getTorList(){
        return torList;
    }


}
