/*
 * Runs ApiHelper's calls against the shared test API server from TestSupport, and against
 * one-answer loopback servers from serve. The tests check what the callbacks receive and what ends
 * up in AppPrefs. Most tests register first, which stores a user id, a token and the API domain.
 * Cb records whatever any callback delivers, and await pumps the main looper because Retrofit
 * posts callbacks there. Domains are always stored through TripleDesCipher.encrypt, the form
 * AppPrefs keeps them in.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.TestSupport;
import app.core.prefs.AppPrefs;
import app.loading.LoadingDialog;
import app.model.AdInfo;
import app.model.LocationInfo;
import app.model.ServerConfig;
import app.util.AesHmacCipher;
import app.util.TripleDesCipher;
import app.util.VpnDetector;
import fsm1969.ServerHolder;
import fsm1969.model.ServerInfo;
import lib.core.api.ApiService;

@RunWith(RobolectricTestRunner.class)
public class ApiHelperTest {

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps static fields between tests, so the app's statics and system
        // properties are cleared before each one.
        TestSupport.reset();
    }

    @Test
    public void registerDeviceSavesTheSession() throws Exception {
        AtomicReference<Boolean> ok = new AtomicReference<>();
        LocationInfo here = new LocationInfo();
        here.countryName = "Spain";
        // The location is stored before registering, and the assertion on "Spain" shows
        // registration leaves it in place.
        AppPrefs.setLocation(here);
        ApiHelper.registerDevice(ApiService.getDefaultDomain(), VpnDetector.getDeviceId(), new ApiHelper.ResultCallback() {
            @Override public void onFailure() { ok.set(false); }
            @Override public void onSuccess() { ok.set(true); }
        });
        TestSupport.waitFor(() -> ok.get() != null);
        assertTrue(ok.get());
        assertFalse(AppPrefs.getUserId().isEmpty());
        assertFalse(AppPrefs.getUserToken().isEmpty());
        assertEquals("Spain", AppPrefs.getLocation().getCountryName());
        // Registration also stores update info, and 311 is the version code the test API server
        // sends back.
        assertEquals(311, AppPrefs.getUpdateInfo().getVersionCode());
    }

    @Test
    public void fetchServerListStoresServersAndKeepsThemOnFailure() throws Exception {
        TestSupport.register();
        Cb cb = new Cb();
        ApiHelper.fetchServerList(AppPrefs.getUserId(), AppPrefs.getUserToken(), cb);
        // The test API server lists three servers, and the second one is Germany.
        assertEquals(3, ((List<?>) cb.await()).size());
        assertEquals("Germany", AppPrefs.getServerList().get(1).getName());

        // There are four failure paths, paired with the tokens on the next line: the LoadingDialog
        // host with a wrong token, a valid encrypted empty list, an unencrypted body, and HTTP
        // 500. Each must fail and leave the three stored servers, so an empty list also counts as
        // failure.
        String[] hosts = {LoadingDialog.getHost(), serve(200, AesHmacCipher.encrypt("[]")), serve(200, "junk"), serve(500, "")};
        String[] tokens = {"wrong", AppPrefs.getUserToken(), AppPrefs.getUserToken(), AppPrefs.getUserToken()};
        for (int i = 0; i < hosts.length; i++) {
            AppPrefs.setDomain(TripleDesCipher.encrypt(hosts[i]));
            cb = new Cb();
            ApiHelper.fetchServerList(AppPrefs.getUserId(), tokens[i], cb);
            // The host is the assertion message, so a failure names the case that broke.
            assertEquals(hosts[i], "fail", cb.await());
            assertEquals(3, AppPrefs.getServerList().size());
        }
    }

    @Test
    public void fetchServerAndVerifyServerGiveConfigs() throws Exception {
        TestSupport.register();
        ServerInfo germany = new ServerInfo();
        germany.setCountryName("Germany");
        // The server is chosen only by country name, and the answer for Germany carries IP
        // 198.51.100.20.
        ServerHolder.saveServer(germany);
        Cb cb = new Cb();
        ApiHelper.fetchServer(cb);
        assertEquals("198.51.100.20", ((ServerConfig) cb.await()).getIp());
        cb = new Cb();
        ApiHelper.verifyServer(cb);
        assertTrue(((ServerConfig) cb.await()).getConfigData().startsWith("client"));

        // An unknown country reaches onResult(false), not onFailure.
        germany.setCountryName("Atlantis");
        ServerHolder.saveServer(germany);
        cb = new Cb();
        ApiHelper.fetchServer(cb);
        assertEquals(false, cb.await());
        // Nothing listens on port 1, so the connection is refused.
        AppPrefs.setDomain(TripleDesCipher.encrypt("http://127.0.0.1:1/"));
        cb = new Cb();
        ApiHelper.fetchServer(cb);
        assertEquals(false, cb.await()); // no answer is no success
        // A config with an IP but empty configData makes verifyServer report failure.
        AppPrefs.setDomain(TripleDesCipher.encrypt(serve(200, AesHmacCipher.encrypt("{\"ip\":\"1.2.3.4\",\"configData\":\"\"}"))));
        cb = new Cb();
        ApiHelper.verifyServer(cb);
        assertEquals("fail", cb.await());
    }

    @Test
    public void fetchAdInfoReadsTheAnswerAndFailsOnJunk() throws Exception {
        TestSupport.register();
        Cb cb = new Cb();
        ApiHelper.fetchAdInfo(cb);
        assertEquals("inter-test-4", ((AdInfo) cb.await()).getInterstitial4Id());
        // An unencrypted body cannot be read, so fetchAdInfo fails.
        AppPrefs.setDomain(TripleDesCipher.encrypt(serve(200, "junk")));
        cb = new Cb();
        ApiHelper.fetchAdInfo(cb);
        assertEquals("fail", cb.await());
    }

    @Test
    public void sendFeedbackIsStoredOrToastsTheFailure() throws Exception {
        Cb cb = new Cb();
        // Before registration the call fails and shows the "Network error" toast.
        ApiHelper.sendFeedback(RuntimeEnvironment.getApplication(), "slow", "a@b.c", cb);
        assertEquals("fail", cb.await());
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());

        TestSupport.register();
        cb = new Cb();
        ApiHelper.sendFeedback(RuntimeEnvironment.getApplication(), "slow", "a@b.c", cb);
        assertEquals("ok", cb.await());
        Map<String, String> last = TestSupport.API.feedback().get(TestSupport.API.feedback().size() - 1);
        assertEquals(AppPrefs.getUserId(), last.get("user_id"));
        assertEquals("slow", last.get("contents"));

        // Overwriting the stored "UST" value makes the server reject the request, which shows a
        // different toast from the network failure.
        AppPrefs.getPrefs().putString("UST", "wrong");
        cb = new Cb();
        ApiHelper.sendFeedback(RuntimeEnvironment.getApplication(), "slow", "a@b.c", cb);
        assertEquals("fail", cb.await());
        assertEquals("The server could not handle the request", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void submitCheckAndNotifyServerReachTheServer() throws Exception {
        TestSupport.register();
        ServerInfo japan = new ServerInfo();
        // The config holds only an IP, which is all submitCheck needs to send server_ip.
        japan.setConfig(new Gson().fromJson("{\"ip\":\"203.0.113.30\"}", ServerConfig.class));
        ServerHolder.saveServer(japan);
        Cb cb = new Cb();
        ApiHelper.submitCheck("7", "speed", cb);
        assertEquals("ok", cb.await());
        Map<String, String> last = TestSupport.API.checks().get(TestSupport.API.checks().size() - 1);
        assertEquals("203.0.113.30", last.get("server_ip"));
        // The mode and value are joined so one assertion checks both fields: "7" + "speed".
        assertEquals("7speed", last.get("check_mode") + last.get("check_value"));

        cb = new Cb();
        ApiHelper.notifyServer(TestSupport.API.url(), cb);
        assertEquals("ok", cb.await());
        cb = new Cb();
        // A 404 answer counts as failure.
        ApiHelper.notifyServer(serve(404, ""), cb);
        assertEquals("fail", cb.await());
    }

    @Test
    public void pingServersReachesEveryFakeServerSpacedByTheInterval() throws Exception {
        // This is a second spelling of the same server's address. Three entries, one repeated,
        // must still give three separate pings.
        String other = "http://localhost:" + TestSupport.API.port() + "/";
        AppPrefs.setFakeServerList(new ArrayList<>(List.of(TestSupport.API.url(), other, TestSupport.API.url())));
        AppPrefs.setFakeServerInterval(700);
        int before = TestSupport.API.requests("dct");
        long start = System.currentTimeMillis();
        ApiHelper.pingServers();
        TestSupport.waitFor(() -> TestSupport.API.requests("dct") == before + 3);
        // Three pings 700 ms apart need at least two gaps, 2 × 700 = 1400 ms, even if the first
        // goes out at once.
        assertTrue(System.currentTimeMillis() - start >= 1400);
    }

    @Test
    public void fetchLocationUsesTheLocationServiceWithTheKey() throws Exception {
        Cb cb = new Cb();
        ApiHelper.fetchLocation(cb);
        // After reset the location base URL is the default, and this call fails.
        assertEquals("fail", cb.await());

        LoadingDialog.baseUrl = TestSupport.API.url();
        cb = new Cb();
        ApiHelper.fetchLocation(cb);
        // Pointed at the test API server, the call still fails until an access key is set.
        assertEquals("fail", cb.await());
        AppPrefs.setAccessKey("k");
        cb = new Cb();
        ApiHelper.fetchLocation(cb);
        LocationInfo info = (LocationInfo) cb.await();
        assertEquals("Localland/Loopback City/Loopback ISP", info.getCountryName() + "/" + info.getCity() + "/" + info.getIspName());
    }

    @Test
    public void parseRoundTripsThroughTheCipherAndGivesNullOnBadInput() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("ip", "1.2.3.4");
        params.put("id", "9");
        // encodeParams output feeds straight into parseObject. The "id" string "9" comes back as
        // the integer 9 from getServerIdInt.
        ServerConfig config = (ServerConfig) ApiHelper.parseObject(ApiHelper.encodeParams(params), ServerConfig.class);
        assertEquals("1.2.3.4", config.getIp());
        assertEquals(9, config.getServerIdInt());
        List<?> list = ApiHelper.parseList(AesHmacCipher.encrypt("[{\"ip\":\"a\"},{\"ip\":\"b\"}]"), ServerConfig.class);
        assertEquals("b", ((ServerConfig) list.get(1)).getIp());

        // null is returned for unencrypted text, for an array where an object is expected, and for
        // a list with a non-object element.
        assertNull(ApiHelper.parseObject("junk", ServerConfig.class));
        assertNull(ApiHelper.parseObject(AesHmacCipher.encrypt("[1]"), ServerConfig.class));
        assertNull(ApiHelper.parseList("junk", ServerConfig.class));
        assertNull(ApiHelper.parseList(AesHmacCipher.encrypt("[{\"ip\":\"a\"},1]"), ServerConfig.class));
    }


    /** A one-answer HTTP server on loopback; returns its base URL. */
    private static String serve(int status, String body) throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reports below.
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", ex -> {
            byte[] b = body.getBytes();
            // A length of -1 tells HttpServer there is no body, while 0 would mean chunked
            // encoding.
            ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        // The trailing "/" lets the URL serve as a Retrofit base URL unchanged.
        return "http://127.0.0.1:" + s.getAddress().getPort() + "/";
    }

    /** Records what any ApiHelper callback received: "ok", "fail", a boolean or the data. */
    private static class Cb implements ApiHelper.ResultCallback, ApiHelper.LocationCallback, ApiHelper.ServerListCallback,
            ApiHelper.ServerCallback, ApiHelper.UpdateCallback, ApiHelper.AdInfoCallback {
        /**
         * got stays null until a callback fires. A boolean false is boxed, so it still ends await.
         */
        Object got;
        public void onFailure() { got = "fail"; }
        public void onFailure(String s) { got = "fail"; }
        public void onSuccess() { got = "ok"; }
        public void onSuccess(LocationInfo i) { got = i; }
        public void onSuccess(ArrayList<ServerInfo> l) { got = l; }
        public void onSuccess(ServerConfig c) { got = c; }
        public void onSuccess(AdInfo i) { got = i; }
        public void onResult(ServerConfig c) { got = c; }
        public void onResult(boolean b) { got = b; }

        Object await() throws InterruptedException {
            // This waits up to TestSupport's ten seconds and then fails the test.
            TestSupport.waitFor(() -> got != null);
            return got;
        }
    }
}
