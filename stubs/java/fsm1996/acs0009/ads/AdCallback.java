// Stand-in for the acs0009 ads library (not served): ad event callback.
package fsm1996.acs0009.ads;

public interface AdCallback {
    void loaded();
    void loadFailed(String error);
    void showed();
    void clicked();
    void closed();
    void loadError();
    void showFailed();
}
