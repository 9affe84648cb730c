// Stand-in for the acs0009 ads library (not served): a banner that never fills.
package fsm1996.acs0009.ads;

import android.content.Context;
import android.view.ViewGroup;
import com.google.android.gms.ads.AdSize;

public class BannerAd {
    private final String adUnitId;
    private final AdSize size;

    public BannerAd(Context context, String adUnitId, AdSize size) {
        this.adUnitId = adUnitId;
        this.size = size;
    }

    /** Nothing visible is attached. */
    public void attachTo(ViewGroup parent) {
    }

    /** No fill. */
    public void load() {
    }
}
