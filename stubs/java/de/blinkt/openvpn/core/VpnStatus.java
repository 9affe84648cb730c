// Stand-in for the OpenVPN library (not served): no real tunnel; a static, faked tunnel state.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * No tunnel runs here: the level changes only through set, unlike the OpenVPN library, where a
 * running connection reports its own state.
 */
public class VpnStatus {
    public static final String ACTION_STATUS = "com.overdreams.sharpvpn.VPN_STATUS";

    private static ConnectionStatus level = ConnectionStatus.LEVEL_NOTCONNECTED;
    static long connectedAt;

    /** Connected. */
    public static boolean isConnected() {
        return level == ConnectionStatus.LEVEL_CONNECTED;
    }

    /** Active: connecting, connected or paused. */
    public static boolean isVPNActive() {
        switch (level) {
            case LEVEL_CONNECTED:
            case LEVEL_VPNPAUSED:
            case LEVEL_START:
            case LEVEL_CONNECTING_SERVER_REPLIED:
            case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
            case LEVEL_WAITING_FOR_USER_INPUT:
            case LEVEL_STARTING:
                return true;
            default:
                return false;
        }
    }

    /** Stores the level and broadcasts it. */
    public static void set(Context context, ConnectionStatus newLevel) {
        if (newLevel == ConnectionStatus.LEVEL_CONNECTED && level != ConnectionStatus.LEVEL_CONNECTED) {
            connectedAt = SystemClock.uptimeMillis();
        }
        level = newLevel;
        Intent intent = new Intent(ACTION_STATUS);
        intent.putExtra("status", newLevel.name());
        context.sendBroadcast(intent);
    }
}
