/*
 * Reads and writes the selected server as AppPrefs' current profile. It also hands out
 * App.AppContext, which stays null until App.onCreate runs.
 */
package fsm1969;

import android.content.Context;

import app.core.prefs.AppPrefs;
import fsm1969.model.ServerInfo;

/**
 * The selected server, kept in preferences.
 */
public class ServerHolder {

    public static Context getAppContext() {
        return App.AppContext;
    }

    public static ServerInfo getCurrentServer() {
        return AppPrefs.getCurrentProfile();
    }

    public static void saveServer(ServerInfo server) {
        AppPrefs.setCurrentProfile(server);
    }
}
