package app.model;

import d.c.e.x.c_2;

import java.io.Serializable;

/**
 * Per-placement ad setting. Fields absent from the JSON keep their default of 0.
 */
public class AdSetting implements Serializable {
    @c_2("ad_show")
    public int adShow = 0;
    @c_2("ad_param")
    public int adParam = 0;

    /**
     * Both fields default to 0.
     */
    public AdSetting() {
        this.adParam = 0;
        this.adShow = 0;
    }

    public AdSetting(int show, int param) {
        this.adShow = show;
        this.adParam = param;
    }
}
