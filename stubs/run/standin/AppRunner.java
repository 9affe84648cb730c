// Starts the app as its Android host would, with Robolectric as that host: not a test. It starts
// the API stand-in, seeds the Firestore stand-in, launches the launcher activity and prints what
// each screen shows as it changes.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import app.core.prefs.AppPrefs;
import app.loading.LoadingDialog;
import app.util.AesHmacCipher;
import de.blinkt.openvpn.core.OpenVPNService;

@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        ApiStandIn api = ApiStandIn.start(0);
        System.setProperty("api.domain", api.url());
        LoadingDialog.baseUrl = api.url();
        String host = api.url().substring("http://".length(), api.url().length() - 1);
        File seed = File.createTempFile("firestore", ".json");
        seed.deleteOnExit();
        Files.writeString(seed.toPath(), new Gson().toJson(Map.of(
                "main/info", Map.of("realserver_list0", AesHmacCipher.encrypt(host), "access_key", "demo",
                        "update_message", "A new version is out", "update_path", "https://example.com/app.apk",
                        "version_code", 311, "fakeserver_list0", AesHmacCipher.encrypt(api.url()),
                        "fakeserver_interval", 100),
                "main/ctrl_info", Map.of())));
        System.setProperty("firestore.seed", seed.getPath());

        Application app = RuntimeEnvironment.getApplication();
        // The host binds and starts the VPN service stand-in, as a device would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        OpenVPNService vpn = Robolectric.buildService(OpenVPNService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class), vpn.onBind(null));
        Activity screen = start(launch);
        String shown = "";
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 30_000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 4000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // Each started activity is built and resumed as a new instance while the previous
                // one is neither paused nor stopped, unlike Android, which pauses the old screen
                // first.
                screen = start(next);
            }
            if (shadowOf(app).getNextStartedService() != null) {
                // Any started service, whichever one the intent names, gets onStartCommand on this
                // one service object with a null intent, unlike Android, which delivers the
                // starting intent and passes null only when it restarts a sticky service.
                vpn.onStartCommand(null, 0, 1);
            }
            String now = describe(screen);
            if (!now.equals(shown)) {
                System.out.println("t=" + SystemClock.uptimeMillis() + "ms " + now);
                shown = now;
                quietSince = System.currentTimeMillis();
            }
        }
        System.out.println("session: user " + AppPrefs.getUserId() + ", domain " + AppPrefs.getDomain());
        api.stop();
    }

    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The screen's name, then its visible views that have ids, with their texts. */
    private static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("[" + activity.getClass().getSimpleName() + (activity.isFinishing() ? ", finished]" : "]"));
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() > 0 && (view instanceof TextView || view instanceof ImageView)) {
            out.append(' ').append(view.getResources().getResourceEntryName(view.getId()));
            if (view instanceof TextView) {
                out.append("=\"").append(((TextView) view).getText()).append('"');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
