/*
 * Tests the main screen Ha: connecting and disconnecting through LaunchVPN and Ex, domain and
 * server choice, status texts, the country picker, the exit, rating and update dialogs, speed
 * checks, ad setup and the Firestore control document. setUp makes binds to OpenVPNService reach
 * the service built by Robolectric and registers with the API server. The helpers chain: click
 * waits out the rapid-tap window before a tap, next polls the application's started activities,
 * launch runs the LaunchVPN activity that next returns and waits for "Connected", and connected
 * does all of this from a fresh start.
 */
package fsm1996.acs0009.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.overdreams.sharpvpn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.TestSupport;
import app.core.prefs.AppPrefs;
import app.model.UpdateInfo;
import app.util.AesHmacCipher;
import app.util.TripleDesCipher;
import app.vpn.widget.ServerListDialog;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;
import fsm1969.ServerHolder;
import fsm2009.Ex;

@RunWith(RobolectricTestRunner.class)
public class HaTest {
    /**
     * Domain stored where requests are expected to fail, pushing Ha onto its fallbacks.
     */
    private static final String DEAD = "http://127.0.0.1:1/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can deliver a start command to the same service instance Ha is bound to.
     */
    private ServiceController<OpenVPNService> vpn;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // the host's part: a bind reaches the OpenVPN service stand-in
        vpn = Robolectric.buildService(OpenVPNService.class).create();
        // Robolectric answers bindService for this component with the service's own binder, so Ha
        // talks to vpn's instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), vpn.get().onBind(null));
        TestSupport.register();
    }

    private Ha start() {
        return Robolectric.buildActivity(Ha.class).setup().get();
    }

    private static String text(Ha ha, int id) {
        return ((TextView) ha.findViewById(id)).getText().toString();
    }

    private static void click(Ha ha, int id) throws InterruptedException {
        TestSupport.runFor(600); // past the rapid-tap window
        ha.findViewById(id).performClick();
    }

    private Intent next() throws InterruptedException {
        Intent[] started = new Intent[1];
        // The lambda stores each polled intent in the one-slot array, so the first non-null intent
        // can be returned once waitFor ends.
        TestSupport.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Lets the started LaunchVPN run, then waits for the screen to read "connected". */
    private Intent launch(Ha ha) throws InterruptedException {
        Intent intent = next();
        assertEquals(LaunchVPN.class.getName(), intent.getComponent().getClassName());
        // Building LaunchVPN from the captured intent carries out the launch Ha asked for; once
        // connected, tvStatus must be empty.
        Robolectric.buildActivity(LaunchVPN.class, intent).setup();
        TestSupport.waitFor(() -> text(ha, R.id.tvConnect).equals("Connected"));
        assertEquals("", text(ha, R.id.tvStatus));
        return intent;
    }

    /**
     * Returns a screen that has gone through one full connect, which later tests count as the
     * first connect.
     */
    private Ha connected() throws InterruptedException {
        Ha ha = start();
        click(ha, R.id.relConnect);
        launch(ha);
        return ha;
    }

    @Test
    public void bestChoiceFindsALiveDomainVerifiesAndConnects() throws Exception {
        // The stored domain is DEAD and the list offers DEAD then the API server; the connect must
        // settle on the API server and store it as the domain.
        AppPrefs.setDomain(TripleDesCipher.encrypt(DEAD));
        AppPrefs.setDomainList(new ArrayList<>(Arrays.asList(DEAD, TestSupport.API.url())));
        Ha ha = start();
        click(ha, R.id.relConnect);
        // The status reads "Connecting…" right after the tap, before any activity has started.
        assertEquals("Connecting…", text(ha, R.id.tvStatus));
        Intent intent = launch(ha);
        assertEquals(TestSupport.API.url(), AppPrefs.getDomain());
        assertTrue(ServerHolder.getCurrentServer().isBest());
        assertEquals("Best choice", ServerHolder.getCurrentServer().getName());
        // LaunchVPN gets the best server's profile data, a config that starts with "client".
        assertEquals(ServerHolder.getCurrentServer().getProfileData(), intent.getStringExtra("profileData"));
        assertTrue(intent.getStringExtra("profileData").startsWith("client"));
    }

    @Test
    public void chosenServerIsFetchedByName() throws Exception {
        int fetched = TestSupport.API.requests("lasdjfoqwi");
        fsm1969.model.ServerInfo germany = new fsm1969.model.ServerInfo();
        germany.setCountryName("Germany");
        ServerHolder.saveServer(germany);
        Ha ha = start();
        click(ha, R.id.relConnect);
        assertEquals("198.51.100.20", launch(ha).getStringExtra("profileIP"));
        assertEquals(fetched + 1, TestSupport.API.requests("lasdjfoqwi"));
        assertEquals("Germany", text(ha, R.id.txtCountry));
    }

    @Test
    public void failedVerifyFallsBackToFirestoreThenToTheServerPicker() throws Exception {
        AppPrefs.setDomain(TripleDesCipher.encrypt(DEAD));
        Ha ha = start();
        click(ha, R.id.relConnect); // no Firestore document either
        // With DEAD failing and no document, Ha opens Ex, toasts and leaves the button at
        // "Connect"; after 600 ms nothing else has started.
        Intent ex = next();
        assertEquals(Ex.class.getName(), ex.getComponent().getClassName());
        assertEquals("No server data, please pick another server", ShadowToast.getTextOfLatestToast());
        assertEquals("Connect", text(ha, R.id.tvConnect));
        TestSupport.runFor(600);
        assertNull(shadowOf(app).getNextStartedActivity()); // Ex opened once

        String server = "{\"countryLong\":\"Cloud\",\"ip\":\"10.0.0.7\",\"configData\":\"client\\n\"}";
        TestSupport.seed(Map.of("servers/mainserver", Map.of("info", AesHmacCipher.encrypt(server))));
        click(ha, R.id.relConnect);
        assertEquals("10.0.0.7", launch(ha).getStringExtra("profileIP"));
        assertTrue(ServerHolder.getCurrentServer().isBest());

        Boolean[] replace = new Boolean[1]; // Ex hands its flag on to the service
        // A binder overriding only stopVPN records the flag it gets; Ex, built from the intent
        // captured at the first tap, must pass true.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                new IOpenVPNServiceInternal.Stub() {
                    @Override public boolean stopVPN(boolean replaceConnection) { return replace[0] = replaceConnection; }
                });
        Robolectric.buildActivity(Ex.class, ex).setup();
        TestSupport.waitFor(() -> replace[0] != null);
        assertTrue(replace[0]);
    }

    @Test
    public void tapWhileConnectedStopsTheTunnelThroughEx() throws Exception {
        int checks = TestSupport.API.checks().size();
        Ha ha = connected();
        // A tap while connected opens Ex; running Ex stops the tunnel, puts the button back to
        // "Connect" and finishes Ex.
        click(ha, R.id.relConnect);
        Intent ex = next();
        assertEquals(Ex.class.getName(), ex.getComponent().getClassName());
        Ex screen = Robolectric.buildActivity(Ex.class, ex).setup().get();
        TestSupport.waitFor(() -> !VpnStatus.isVPNActive() && text(ha, R.id.tvConnect).equals("Connect"));
        assertTrue(screen.isFinishing());
        TestSupport.runFor(1500);
        assertEquals(checks, TestSupport.API.checks().size()); // no auth key: no check
    }

    @Test
    public void statusBroadcastsSetTheTexts() throws Exception {
        Ha ha = start();
        // Each level is broadcast in turn and tvStatus is read after 100 ms; LEVEL_START and
        // LEVEL_STARTING share one text, and LEVEL_DISCONNECTING reads "Ready to connect".
        Object[][] cases = {
                {ConnectionStatus.LEVEL_START, "Connecting…"},
                {ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED, "Authenticating…"},
                {ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, "Waiting for server reply…"},
                {ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT, "Waiting for user input"},
                {ConnectionStatus.LEVEL_VPNPAUSED, "Connection paused"},
                {ConnectionStatus.LEVEL_AUTH_FAILED, "Authentication failed"},
                {ConnectionStatus.LEVEL_STARTING, "Connecting…"},
                {ConnectionStatus.LEVEL_DISCONNECTING, "Ready to connect"},
        };
        for (Object[] c : cases) {
            VpnStatus.set(app, (ConnectionStatus) c[0]);
            TestSupport.runFor(100);
            assertEquals(c[0].toString(), c[1], text(ha, R.id.tvStatus));
        }
        assertEquals("Connect", text(ha, R.id.tvConnect));
    }

    private void pick(Ha ha, int position) throws InterruptedException {
        // Opens the country picker, waits until its list has four rows and the wanted row has a
        // view holder, taps it, and expects the dialog closed within 100 ms.
        click(ha, R.id.relCountry);
        ServerListDialog dialog = (ServerListDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.recyclerView);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 4 && list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        TestSupport.runFor(100);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pickingAServerShowsItOnTheCountryRow() throws Exception {
        Ha ha = start();
        assertEquals("Best choice", text(ha, R.id.txtCountry));
        // Row 1 is Germany with flag drawable de; row 0 brings back the best choice with ic_auto.
        pick(ha, 1);
        assertEquals("Germany", ServerHolder.getCurrentServer().getName());
        assertEquals("Germany", text(ha, R.id.txtCountry));
        ImageView flag = ha.findViewById(R.id.imgCountry);
        // getCreatedFromResId tells which resource the flag drawable was loaded from.
        assertEquals(R.drawable.de, shadowOf(flag.getDrawable()).getCreatedFromResId());
        pick(ha, 0);
        assertEquals("Best choice", text(ha, R.id.txtCountry));
        assertEquals(R.drawable.ic_auto, shadowOf(flag.getDrawable()).getCreatedFromResId());
    }

    private static void confirmExit(Ha ha) {
        ha.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to exit?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive button posted, so the finish or move to back is
        // visible to the caller.
        shadowOf(ha.getMainLooper()).idle();
    }

    @Test
    public void backAsksThenFinishesOrMovesToBackWhileConnected() throws Exception {
        Ha ha = start();
        confirmExit(ha);
        // Not connected, a confirmed exit finishes Ha; while connected it only moves the task to
        // back and Ha keeps running.
        assertTrue(ha.isFinishing());
        Ha live = connected();
        confirmExit(live);
        assertFalse(live.isFinishing());
        assertTrue(shadowOf(live).isTaskMovedToBack());
    }

    @Test
    public void shareAndTheRatingPromptEveryThirdConnectUntilRated() throws Exception {
        Ha ha = connected();
        click(ha, R.id.llShare);
        // Share opens a chooser that wraps an ACTION_SEND intent.
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // The latest alert before any prompt; the second connect must leave it unchanged.
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        VpnStatus.set(app, ConnectionStatus.LEVEL_CONNECTED);
        TestSupport.runFor(100);
        assertSame(none, ShadowAlertDialog.getLatestAlertDialog());
        VpnStatus.set(app, ConnectionStatus.LEVEL_CONNECTED); // third connect
        TestSupport.runFor(100);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(none, rate);
        assertEquals("Do you like this app? Please rate it.", shadowOf(rate).getMessage().toString());
        // Accepting stores hasRated; three more connects, reaching the sixth, which would be the
        // next multiple of three, then bring no new prompt.
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.runFor(50);
        assertTrue(AppPrefs.hasRated());
        for (int i = 0; i < 3; i++) {
            VpnStatus.set(app, ConnectionStatus.LEVEL_CONNECTED);
        }
        TestSupport.runFor(100);
        assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void storedUpdateAbove310ShowsTheUpdateDialog() throws Exception {
        start(); // the stand-in's appinfo: version 311
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(update);
        assertEquals("A new version is available.", shadowOf(update).getMessage().toString());
        // A stored update of version 310 shows no dialog, so the latest alert is still the first:
        // 311 is above 310, 310 is not.
        UpdateInfo plan = new UpdateInfo();
        plan.setVersionCode("310");
        AppPrefs.setUpdateInfo(plan);
        start();
        assertSame(update, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void speedCheckAtCheckTimeAndOnDisconnectWithAuthKey() throws Exception {
        List<Map<String, String>> before = TestSupport.API.checks();
        connected();
        int downloads = TestSupport.API.requests("download");
        // A start command on the service sets off the speed check: one more download and a check
        // with mode "2" and a positive measured value.
        vpn.startCommand(0, 1);
        TestSupport.waitFor(() -> TestSupport.API.checks().size() > before.size());
        assertEquals(downloads + 1, TestSupport.API.requests("download"));
        Map<String, String> check = TestSupport.API.checks().get(before.size());
        assertEquals("2", check.get("check_mode"));
        assertTrue(Long.parseLong(check.get("check_value")) > 0);

        // With an auth key stored, a disconnecting status sends a further check whose value is
        // that key.
        AppPrefs.setAuthKey("key-7");
        VpnStatus.set(app, ConnectionStatus.LEVEL_DISCONNECTING);
        TestSupport.waitFor(() -> TestSupport.API.checks().size() > before.size() + 1);
        assertEquals("key-7", TestSupport.API.checks().get(before.size() + 1).get("check_value"));
    }

    private static Map<String, Object> ctrl(String real, String fake) throws Exception {
        // Both lists are AesHmac-encrypted strings whose entries are separated by ";".
        return Map.of("realserver_list0", AesHmacCipher.encrypt(real), "fakeserver_list0", AesHmacCipher.encrypt(fake));
    }

    @Test
    public void controlInfoChangesStoreDomainsButTheFirstSnapshotIsSkipped() throws Exception {
        // The snapshot already there at start is skipped, so after 300 ms no domains are stored
        // and the duf flag is still unset.
        TestSupport.seed(Map.of("main/ctrl_info", ctrl("http://first/;", "http://f0/;")));
        start();
        TestSupport.runFor(300);
        assertTrue(AppPrefs.getDomainList().isEmpty());
        assertFalse(AppPrefs.getDufFlag());

        // Writing a changed document fires the listener; waitFor polls getDufFlag until it is set.
        FirebaseFirestore.getInstance().collection("main").document("ctrl_info")
                .set(ctrl("http://a/;http://b/;;http://c/;", "http://f1/;ftp://x/;;http://f2/;"));
        TestSupport.waitFor(AppPrefs::getDufFlag);
        ArrayList<String> domains = AppPrefs.getDomainList();
        assertEquals(new HashSet<>(Arrays.asList("http://a/", "http://b/", "http://c/")), new HashSet<>(domains));
        assertEquals(3, domains.size());
        assertEquals(domains.get(0), AppPrefs.getDomain());
        assertEquals(Arrays.asList("http://f1/", "http://f2/"), AppPrefs.getFakeServerList());
    }

    @Test
    public void adInfoIsStoredAndTheBannerIsSetUp() throws Exception {
        Ha ha = start();
        // The ad config's banner1Id reaching AppPrefs means the ad info was stored; bottomBanner,
        // read by reflection, must then exist.
        TestSupport.waitFor(() -> "banner-test-1".equals(AppPrefs.getConfig().getBanner1Id()));
        TestSupport.runFor(100);
        assertTrue(AppPrefs.isBannerEnabled());
        java.lang.reflect.Field banner = Ha.class.getDeclaredField("bottomBanner");
        banner.setAccessible(true);
        assertNotNull(banner.get(ha));
        click(ha, R.id.relConnect);
        launch(ha); // the interstitial after connecting never fills: the screen stays connected
        TestSupport.runFor(200);
        assertEquals("Connected", text(ha, R.id.tvConnect));
    }
}
