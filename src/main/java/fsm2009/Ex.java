/*
 * Short-lived activity that stops the VPN through the bound OpenVPNService and then closes itself.
 * Each resume binds to the service and each pause unbinds. On the first resume only, a handler
 * waits 50 ms and calls stopVPN if the binder has connected by then. It then schedules an ad load
 * after the open-ad delay when open ads are enabled, and finishes. The boolean "param" extra from
 * createIntent is passed to stopVPN.
 */
package fsm2009;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;

import fsm1996.acs0009.ads.AdManager;

import app.core.prefs.AppPrefs;

public class Ex extends Activity {
    /**
     * Set by the connection callbacks and null until onServiceConnected runs, so stopVPN is
     * skipped if binding takes longer than 50 ms.
     */
    private IOpenVPNServiceInternal service;

    public static android.content.Intent createIntent(Context context) {
        return new android.content.Intent(context, Ex.class);
    }

    /**
     * The extra is read with a default of false, so the one-argument createIntent acts like
     * passing false.
     */
    public static android.content.Intent createIntent(Context context, boolean flag) {
        android.content.Intent intent = new android.content.Intent(context, Ex.class);
        intent.putExtra("param", flag);
        return intent;
    }

    private void finishDelayed() {
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Call into the bound VPN service
                if (service != null) {
                    try {
                        service.stopVPN(getIntent().getBooleanExtra("param", false));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                // Load the ad after the configured delay if enabled
                try {
                    // Posted before finish() and run later on the main thread. It uses only static
                    // AppPrefs and AdManager calls, not this activity.
                    new android.os.Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppPrefs.isOpenAdEnabled()) {
                                AdManager.init(AppPrefs.getConfig().getInterstitial4Id());
                                AdManager.load();
                            }
                        }
                    }, (long) AppPrefs.getOpenAdDelay());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Exit activity
                try {
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 50);
    }


    private android.content.ServiceConnection connection = new android.content.ServiceConnection() {
        @Override
        public void onServiceConnected(android.content.ComponentName name, IBinder binder) {
            service = IOpenVPNServiceInternal.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(android.content.ComponentName name) {
            service = null;

        }
    };
    /**
     * Makes finishDelayed run once, even though onResume binds again on every resume.
     */
    boolean firstResume = true;

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Exceptions from unbinding, such as when no binding is registered, are ignored.
            this.unbindService(connection);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        android.content.Intent intent = new android.content.Intent(this, OpenVPNService.class);
        intent.setAction("com.example.vpnapp.START_SERVICE");
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // Later resumes only rebind.
        if (!firstResume) {
            return;
        }
        firstResume = false;
        finishDelayed();
    }
}
