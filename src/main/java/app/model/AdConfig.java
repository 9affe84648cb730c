/*
 * Holds one AdSetting per ad placement, read from JSON keys "banner" and "int1" to "int6"; the
 * field names do not follow the key numbers. The constructor replaces three of the field defaults,
 * and Gson uses this public no-argument constructor, so those values survive for any key the JSON
 * leaves out.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AdConfig implements Serializable {
    @SerializedName("banner")
    public AdSetting banner = new AdSetting();
    @SerializedName("int1")
    public AdSetting interstitial = new AdSetting();
    @SerializedName("int2")
    public AdSetting nativeAd = new AdSetting();
    @SerializedName("int3")
    public AdSetting reward = new AdSetting();
    @SerializedName("int4")
    public AdSetting openAd = new AdSetting();
    @SerializedName("int5")
    public AdSetting ad = new AdSetting();
    @SerializedName("int6")
    public AdSetting splash = new AdSetting();

    public AdConfig() {
        // Values after construction: interstitial has delay 10, nativeAd and splash have delay
        // 30*60 = 1800, and all placements stay disabled (0).
        this.interstitial = new AdSetting(0, 10);
        this.nativeAd = new AdSetting(0, 30*60);
        this.splash = new AdSetting(0, 30*60);
    }
}
