package app.model;

import d.c.e.x.c_2;

import java.io.Serializable;

/**
 * Ad settings per placement. Every slot starts non-null, so callers can read a slot without a null
 * check.
 */
public class AdConfig implements Serializable {
    @c_2("banner")
    public AdSetting banner = new AdSetting();
    @c_2("int1")
    public AdSetting interstitial1 = new AdSetting();
    @c_2("int2")
    public AdSetting interstitial2 = new AdSetting();
    @c_2("int3")
    public AdSetting interstitial3 = new AdSetting();
    @c_2("int4")
    public AdSetting interstitial4 = new AdSetting();
    @c_2("int5")
    public AdSetting interstitial5 = new AdSetting();
    @c_2("int6")
    public AdSetting interstitial6 = new AdSetting();

    /**
     * Overrides three slots after the field initializers run: int1 gets param 10, and int2 and
     * int6 get 30*60 = 1800.
     */
    public AdConfig() {
        this.interstitial1 = new AdSetting(0, 10);
        this.interstitial2 = new AdSetting(0, 30*60);
        this.interstitial6 = new AdSetting(0, 30*60);
    }
}
