// Stand-in for the OpenVPN library (not served): no real tunnel; "connects" at once and finishes.
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

public class LaunchVPN extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String profileData = intent == null ? null : intent.getStringExtra("profileData");
        String profileIP = intent == null ? null : intent.getStringExtra("profileIP");
        // Goes straight to connected without asking for VPN permission, which the real LaunchVPN
        // requests through VpnService.prepare.
        if (profileData != null && !profileData.isEmpty()) {
            VpnStatus.set(this, ConnectionStatus.LEVEL_START);
            VpnStatus.set(this, ConnectionStatus.LEVEL_CONNECTED);
            startService(new Intent(this, OpenVPNService.class));
        }
        finish();
    }
}
