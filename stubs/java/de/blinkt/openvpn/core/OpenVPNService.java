// Stand-in for the OpenVPN library (not served): no real tunnel; binds a stop-Stub and ticks the connected time.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

public class OpenVPNService extends Service {
    public static final String ACTION_UPDATE_TIME = "com.overdreams.sharpvpnBC_UPDATE_TIME";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ticking;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!VpnStatus.isConnected()) {
                ticking = false;
                return;
            }
            Intent intent = new Intent(ACTION_UPDATE_TIME);
            intent.putExtra("time", (SystemClock.uptimeMillis() - VpnStatus.connectedAt) / 1000L);
            sendBroadcast(intent);
            handler.postDelayed(this, 1000);
        }
    };

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            // Only the shared status changes, unlike the real service, which also stops its
            // tunnel.
            VpnStatus.set(OpenVPNService.this, ConnectionStatus.LEVEL_DISCONNECTING);
            VpnStatus.set(OpenVPNService.this, ConnectionStatus.LEVEL_NOTCONNECTED);
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!ticking) {
            ticking = true;
            handler.postDelayed(ticker, 1000);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(ticker);
        ticking = false;
        super.onDestroy();
    }
}
