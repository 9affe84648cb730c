/*
 * Reads the device's ANDROID_ID and checks whether any current network uses the VPN transport.
 * Both go through App.AppContext, so they need App.onCreate to have run.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import fsm1969.App;

/**
 * Device id and whether a VPN network is up.
 */
public class VpnDetector {

    public static String getDeviceId() {
        return Settings.Secure.getString(App.AppContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isVpnActive() {
        ConnectivityManager manager = (ConnectivityManager) App.AppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The method returns true as soon as one network has VPN transport, and false when there
        // are no networks.
        for (Network network : manager.getAllNetworks()) {
            // Capabilities can be null for a network that went away during the loop.
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        }
        return false;
    }
}
