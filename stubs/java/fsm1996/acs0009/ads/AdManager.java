// Stand-in for the acs0009 ads library (not served): never has an ad (no fill).
package fsm1996.acs0009.ads;

public class AdManager {
    public interface AdShowCallback {
        void onResult(boolean success);
    }

    private static String adUnitId;

    public static void init(String unitId) {
        adUnitId = unitId;
    }

    /** No fill: nothing becomes ready. */
    public static void load() {
    }

    public static boolean isReady() {
        return false;
    }

    public static void show(AdCallback cb) {
        cb.loadFailed("no fill");
        cb.showFailed();
    }

    public static void show(AdShowCallback cb) {
        cb.onResult(false);
    }
}
