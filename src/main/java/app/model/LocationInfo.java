/*
 * Holds the country, city and ISP returned by ApiHelper.fetchLocation. Its getters turn null or
 * empty values into "", so ApiHelper can put them straight into request maps.
 */
package app.model;

import android.text.TextUtils;

import app.core.prefs.AppPrefs;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LocationInfo implements Serializable {
    @SerializedName("country_name")
    public String countryName = "";
    @SerializedName("city")
    public String city = "";
    @SerializedName("connection")
    public IspInfo connection = new IspInfo();

    public LocationInfo() {
        countryName = "";
        city = "";
        connection = new IspInfo();
    }

    /**
     * Gson may store null here when the JSON has an explicit null, so the check covers null as
     * well as "".
     */
    public String getCity() {
        if (TextUtils.isEmpty(city))
            return "";
        else
            return city;
    }

    public String getCountryName() {
        if (TextUtils.isEmpty(countryName))
            return "";
        else
            return countryName;
    }

    public String getIspName() {
        // connection itself can be null if the reply sends "connection": null, which replaces the
        // object made in the constructor.
        if (connection == null || TextUtils.isEmpty(connection.isp))
            return "";
        else
            return connection.isp;
    }

    /**
     * Stored under a fixed preference key and read back by AppPrefs.getLocation().
     */
    public void save() {
        AppPrefs.getPrefs().putObject("ISP_INFO", this);
    }

}
