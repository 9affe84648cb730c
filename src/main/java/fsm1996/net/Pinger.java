package fsm1996.net;

import app.core.prefs.AppPrefs;
import app.network.ApiHelper;
import app.util.TripleDesCipher;

import java.util.ArrayList;

/**
 * Before a server request: the first stored domain that answers becomes the API domain. The
 * callback runs whether or not one answers.
 */
public class Pinger {

    public interface Callback {
        void onReady();
    }

    public void start(Callback callback) {
        tryDomain(AppPrefs.getDomainList(), 0, callback);
    }

    private void tryDomain(ArrayList<String> domains, int index, Callback callback) {
        if (index >= domains.size()) {
            callback.onReady();
            return;
        }
        ApiHelper.notifyServer(domains.get(index), new ApiHelper.ResultCallback() {
            @Override
            public void onFailure() {
                tryDomain(domains, index + 1, callback);
            }

            @Override
            public void onSuccess() {
                AppPrefs.setDomain(TripleDesCipher.encrypt(domains.get(index)));
                callback.onReady();
            }
        });
    }
}
