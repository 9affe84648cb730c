/*
 * Checks that the package's launcher intent resolves to a SplashActivity. The test builds that
 * activity through Robolectric and asserts that its three splash views are in the layout.
 */
package app;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.overdreams.sharpvpn.R;

import app.vpn.widget.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {

    @Test
    public void launcherEntryStartsSplashWithItsViews() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        // The class comes from the manifest's launcher entry, so the test fails if that entry
        // stops pointing at a SplashActivity subclass.
        Class<?> cls = Class.forName(launch.getComponent().getClassName());
        // setup runs the activity through create, start and resume, so its views are inflated by
        // the time they are checked.
        SplashActivity splash = (SplashActivity) Robolectric.buildActivity(cls.asSubclass(SplashActivity.class), launch).setup().get();
        assertNotNull(splash.findViewById(R.id.ivMonth));
        assertNotNull(splash.findViewById(R.id.ivStar));
        assertNotNull(splash.findViewById(R.id.ivTitle));
    }
}
