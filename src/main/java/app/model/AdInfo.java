/*
 * Holds the ad setup returned by ApiHelper.fetchAdInfo: an app id, level, retry count,
 * per-placement AdConfig and up to six interstitial ids plus one banner id. Instances are filled
 * by Gson, so JSON values replace the defaults. save() writes the whole object into AppPrefs under
 * a fixed key, and toString() builds a multi-line summary of the ids.
 */
package app.model;

import app.core.prefs.AppPrefs;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AdInfo implements Serializable {
    @SerializedName("ad_app_id")
    private String appId = "";
    @SerializedName("ad_level")
    private int adLevel = 0;
    @SerializedName("ad_fail_repeat")
    private int adFailRepeat = 0;
    @SerializedName("ad_param")
    private AdConfig adParam = new AdConfig();

    @SerializedName("banner1_id")
    private String banner1Id = "";
    @SerializedName("interstitial1_id")
    private String interstitial1Id = "";
    @SerializedName("interstitial2_id")
    private String interstitial2Id = "";
    @SerializedName("interstitial3_id")
    private String interstitial3Id = "";
    /**
     * Unlike the first three ids, ids 4 to 6 have no initializer, so they stay null when the JSON
     * omits them.
     */
    @SerializedName("interstitial4_id")
    private String interstitial4Id;
    @SerializedName("interstitial5_id")
    private String interstitial5Id;
    @SerializedName("interstitial6_id")
    private String interstitial6Id;


    public AdInfo() {
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Only idx 1 selects interstitial1Id; every other value, including 0, 3 or 6, falls through to
     * interstitial2Id.
     */
    public String getInterstitialId(int idx) {
        if (idx == 1)
            return interstitial1Id;
        else
            return interstitial2Id;
    }


    public AdConfig getAdParam() {
        return adParam;
    }

    public int getAdFailRepeat() {
        return adFailRepeat;
    }


    public int getAdLevel() {
        return adLevel;
    }

    public String getBanner1Id() {
        return banner1Id;
    }


    public String getInterstitial1Id() {
        return interstitial1Id;
    }

    public String getInterstitial2Id() {
        return interstitial2Id;
    }

    public String getInterstitial3Id() {
        return interstitial3Id;
    }

    public String getInterstitial4Id() {
        return interstitial4Id;
    }

    public String getInterstitial5Id() {
        return interstitial5Id;
    }

    public String getInterstitial6Id() {
        return interstitial6Id;
    }

    /**
     * The object is handed to AppPrefs.putObject, so every field, including the nested AdConfig,
     * must remain serializable for this to work.
     */
    public void save() {
        AppPrefs.getPrefs().putObject("usr001310", this);
    }

    @Override
    public String toString() {
        // Ids 4 to 6 may be null, and string concatenation prints them as "null" instead of
        // throwing.
        String str = "App-Id:" + this.appId;
        str += "\nInter1:" + this.getInterstitial1Id();
        str += "\nInter2:" + this.getInterstitial2Id();
        str += "\nInter3:" + this.getInterstitial3Id();
        str += "\nInter4:" + this.getInterstitial4Id();
        str += "\nInter5:" + this.getInterstitial5Id();
        str += "\nInter6:" + this.getInterstitial6Id();
        str += "\nbanner:" + this.getBanner1Id();
        str += "\n";

        return str;
    }
}
