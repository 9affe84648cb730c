/*
 * Stores a single ad placement as an on/off value ("ad_show") and a delay ("ad_param"). Both
 * default to 0, and the two-argument constructor sets them in that order.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AdSetting implements Serializable {
    @SerializedName("ad_show")
    public int enabled = 0;
    @SerializedName("ad_param")
    public int delay = 0;

    public AdSetting() {
        this.delay = 0;
        this.enabled = 0;
    }

    public AdSetting(int show, int param) {
        this.enabled = show;
        this.delay = param;
    }
}
