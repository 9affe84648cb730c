/*
 * Tests the startup screen: it settles on a domain from the real server list in the Firestore
 * document main/info or else from fallbacks, stores that document's other fields, may look up the
 * location, and opens Ha once it is done. Tests seed data through TestSupport, build
 * SplashActivity, then either wait until it finishes or move the looper's clock in steps, and read
 * AppPrefs and the application's queue of started activities. Two local server sockets, one that
 * never answers and one that closes every connection, control which candidate answers and when.
 */
package app.vpn.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.TestSupport;
import app.core.prefs.AppPrefs;
import app.loading.LoadingDialog;
import app.model.LocationInfo;
import app.util.AesHmacCipher;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;
import fsm1996.acs0009.widget.Ha;
import lib.core.api.ApiService;
import standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Its shadow holds the queue of activities started by the splash screen.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** Seeds main/info with these real servers and the other startup fields. */
    private static void seed(String realServers) throws Exception {
        // Both server lists are stored encrypted with AesHmacCipher; the fake list joins its two
        // entries with ";;", and AppPrefs later returns them as two separate entries.
        Map<String, Object> info = new HashMap<>();
        info.put("realserver_list0", AesHmacCipher.encrypt(realServers));
        info.put("update_message", "Update!");
        info.put("update_path", "https://example.org/new.apk");
        info.put("version_code", 400);
        info.put("access_key", "key1");
        info.put("fakeserver_list0", AesHmacCipher.encrypt("http://127.0.0.1:9/a/;;http://127.0.0.1:9/b/"));
        info.put("fakeserver_interval", 30);
        TestSupport.seed(Map.of("main/info", info));
    }

    private SplashActivity start() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private void startAndWait() throws Exception {
        SplashActivity splash = start();
        TestSupport.waitFor(splash::isFinishing);
    }

    /**
     * The first started activity must be Ha and there must be no second one, so the main screen
     * opened exactly once.
     */
    private void assertMainOpensOnce() {
        assertEquals(Ha.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void acceptingRealServerIsStoredAndMainOpensAfterTheAnimation() throws Exception {
        String good = "127.0.0.1:" + TestSupport.API.port();
        // Two candidates separated by ";": a fixed address and the API server's own host and port;
        // only the API server is expected to be stored as the domain.
        seed("127.0.0.1:9;" + good);
        AppPrefs.setPingEnabled(false); // no ping delay: registration needs no clock
        start();
        // Polls at most 2000 times, 5 ms apart (about 10 s of real time), running due tasks
        // without moving the clock, until a domain is stored.
        for (int i = 0; i < 2000 && AppPrefs.getDomain().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle(); // the clock stands: the animation has not ended
            Thread.sleep(5);
        }
        assertEquals(good, AppPrefs.getDomain());
        // The domain is stored but nothing has started, because Ha waits for the animation;
        // runFor(5000) moves the clock past it.
        assertNull(shadowOf(app).getNextStartedActivity());
        TestSupport.runFor(5000);
        assertMainOpensOnce();
    }

    @Test
    public void allRealServersRefusingGoesToDefaultAfterStoringTheConfig() throws Exception {
        SplashActivity splash;
        AtomicInteger refused = new AtomicInteger();
        // held queues connections in its backlog but never accepts or answers them; closing
        // accepts each one, closes it at once and counts it in refused.
        try (ServerSocket held = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
             ServerSocket closing = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The loop ends when closing is closed by the try block, since accept then throws.
            new Thread(() -> {
                try {
                    while (true) {
                        closing.accept().close();
                        refused.incrementAndGet();
                    }
                } catch (Exception e) {
                    // closed
                }
            }).start();
            seed("127.0.0.1:" + held.getLocalPort() + ";127.0.0.1:" + closing.getLocalPort());
            splash = start();
            TestSupport.runFor(5000); // the animation ends while one server holds its answer
            // While held's request is still pending Ha has not opened, yet the other fields of
            // main/info are already stored, as the asserts below show.
            assertNull(shadowOf(app).getNextStartedActivity());
            assertEquals(400, AppPrefs.getUpdateInfo().getVersionCode());
            assertEquals("Update!", AppPrefs.getUpdateInfo().getUpdateMessage());
            assertEquals("https://example.org/new.apk", AppPrefs.getUpdateInfo().getUpdatePath());
            assertEquals("key1", AppPrefs.getAccessKey());
            assertEquals(List.of("http://127.0.0.1:9/a/", "http://127.0.0.1:9/b/"), AppPrefs.getFakeServerList());
            assertEquals(30, AppPrefs.getFakeServerInterval());
            held.close(); // refuses the held request
            TestSupport.waitFor(splash::isFinishing);
        }
        // At least one connection reached closing, and with both candidates failing the default
        // domain is stored.
        assertTrue(refused.get() > 0);
        assertEquals(ApiService.getDefaultDomain(), AppPrefs.getDomain());
        assertMainOpensOnce();
    }

    @Test
    public void fieldsMissingFromTheDocumentKeepTheStoredValues() throws Exception {
        AppPrefs.setAccessKey("key0");
        AppPrefs.setFakeServerInterval(20);
        // An empty main/info leaves the access key and fake server interval stored before start
        // untouched.
        TestSupport.seed(Map.of("main/info", Map.of()));
        startAndWait();
        assertEquals("key0", AppPrefs.getAccessKey());
        assertEquals(20, AppPrefs.getFakeServerInterval());
        assertMainOpensOnce();
    }

    @Test
    public void refusingDefaultDomainFallsBackToBackupDomain() throws Exception {
        seed("");
        // With the real list empty and TestSupport.API stopped, the backup named by the api.backup
        // system property gets exactly one request counted under aodqei.
        TestSupport.API.stop();
        ApiStandIn backup = ApiStandIn.start(0);
        try {
            System.setProperty("api.backup", backup.url());
            startAndWait();
            assertEquals(1, backup.requests("aodqei"));
            assertMainOpensOnce();
            // Each run clears the domain so startup must choose again; with an empty or refusing
            // backup it settles on ApiService's default domain.
            for (String none : new String[] {"", "127.0.0.1:9"}) { // no backup, or one refusing
                System.setProperty("api.backup", none);
                AppPrefs.setDomain("");
                startAndWait();
                assertEquals(ApiService.getDefaultDomain(), AppPrefs.getDomain());
                assertMainOpensOnce();
            }
        } finally {
            backup.stop();
            TestSupport.restartApi();
        }
    }

    @Test
    public void locationLookupRunsOnlyWithoutVpnAndStoredCountry() throws Exception {
        seed("");
        // The lookup is pointed at the API server so its requests are counted under check; the
        // first start makes one.
        LoadingDialog.baseUrl = TestSupport.API.url();
        int checks = TestSupport.API.requests("check");
        startAndWait();
        assertEquals(checks + 1, TestSupport.API.requests("check"));
        startAndWait(); // a country is stored now
        // A new LocationInfo is stored and the active network gets a VPN transport; with a VPN
        // present the third start makes no lookup, so the count stays at checks + 1.
        AppPrefs.setLocation(new LocationInfo());
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
        startAndWait();
        assertEquals(checks + 1, TestSupport.API.requests("check"));
    }

    @Test
    public void activeTunnelSkipsRegistration() throws Exception {
        // With the tunnel status at LEVEL_CONNECTED, startup sends no request counted under
        // aodqei, yet Ha still opens once.
        VpnStatus.set(app, ConnectionStatus.LEVEL_CONNECTED);
        int registrations = TestSupport.API.requests("aodqei");
        startAndWait();
        assertEquals(registrations, TestSupport.API.requests("aodqei"));
        assertMainOpensOnce();
    }

    @Test
    public void backPressedKeepsMainScreenClosed() throws Exception {
        // Back pressed at once: the domain is still chosen, but even after 5000 ms of clock no
        // activity starts.
        start().onBackPressed();
        TestSupport.waitFor(() -> !AppPrefs.getDomain().isEmpty());
        TestSupport.runFor(5000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
