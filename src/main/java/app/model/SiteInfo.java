package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Holds the description and homepage returned by ApiHelper.fetchAppInfo, both "" by default.
 */
public class SiteInfo implements Serializable {
    @SerializedName("description")
    public String description = "";
    @SerializedName("homepage")
    public String homepage = "";


    public SiteInfo() {
        description = "";
        homepage = "";
    }
}
