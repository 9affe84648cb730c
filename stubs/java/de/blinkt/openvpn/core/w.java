// Stand-in for the OpenVPN library (not served): no real tunnel; a static, faked tunnel state.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class w {
    public static final String ACTION_STATUS = "com.overdreams.sharpvpn.VPN_STATUS";

    private static d_2 level = d_2.LEVEL_NOTCONNECTED;
    static long connectedAt;

    /** Connected. */
    public static boolean e() {
        return level == d_2.LEVEL_CONNECTED;
    }

    /** Active: connecting, connected or paused. */
    public static boolean f() {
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
    public static void set(Context context, d_2 newLevel) {
        if (newLevel == d_2.LEVEL_CONNECTED && level != d_2.LEVEL_CONNECTED) {
            connectedAt = SystemClock.uptimeMillis();
        }
        level = newLevel;
        Intent intent = new Intent(ACTION_STATUS);
        intent.putExtra("status", newLevel.name());
        context.sendBroadcast(intent);
    }
}
