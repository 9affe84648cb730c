package app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.core.prefs.AppPrefs;
import app.loading.LoadingDialog;
import app.network.ApiHelper;
import app.util.ClickThrottle;
import app.util.TripleDesCipher;
import app.util.VpnDetector;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;
import lib.core.api.ApiService;
import standin.ApiStandIn;

/**
 * One API stand-in per JVM (ApiService reads api.domain when it loads), and the app's static
 * state cleared between tests, which Robolectric keeps.
 */
public final class TestSupport {
    public static ApiStandIn API = startApi();
    private static final String LOCATION_URL = LoadingDialog.baseUrl;

    private static ApiStandIn startApi() {
        try {
            ApiStandIn api = ApiStandIn.start(0);
            System.setProperty("api.domain", api.url());
            return api;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** After API.stop(): a new stand-in on the same port, as the default domain is fixed per JVM. */
    public static void restartApi() throws Exception {
        API = ApiStandIn.start(API.port());
    }

    public static void reset() throws Exception {
        for (String name : new String[] {"prefs", "domain", "settings", "ispInfo"}) {
            setStatic(AppPrefs.class, name, null);
        }
        setStatic(ClickThrottle.class, "lastClick", -1000L);
        setStatic(VpnStatus.class, "level", ConnectionStatus.LEVEL_NOTCONNECTED);
        setStatic(FirebaseFirestore.class, "instance", null);
        setStatic(LoadingDialog.class, "dialog", null);
        setStatic(EventBus.class, "defaultInstance", null);
        System.clearProperty("firestore.seed");
        System.clearProperty("api.backup");
        LoadingDialog.baseUrl = LOCATION_URL;
    }

    /** Registers the device with the stand-in and makes the stand-in the configured API host. */
    public static void register() throws Exception {
        Boolean[] ok = new Boolean[1];
        ApiHelper.registerDevice(ApiService.getDefaultDomain(), VpnDetector.getDeviceId(), new ApiHelper.ResultCallback() {
            @Override public void onFailure() { ok[0] = false; }
            @Override public void onSuccess() { ok[0] = true; }
        });
        waitFor(() -> ok[0] != null);
        assertTrue(ok[0]);
        AppPrefs.setDomain(TripleDesCipher.encrypt(API.url()));
    }

    /** Seeds the Firestore stand-in with documents keyed "collection/document". */
    public static void seed(Map<String, Map<String, Object>> documents) throws Exception {
        File file = File.createTempFile("firestore", ".json");
        file.deleteOnExit();
        Files.writeString(file.toPath(), new Gson().toJson(documents));
        System.setProperty("firestore.seed", file.getPath());
        setStatic(FirebaseFirestore.class, "instance", null);
    }

    /** Runs the main looper, with its clock, until the condition holds or ten seconds pass. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Runs the main looper for the given time, with pauses for network threads. */
    public static void runFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
