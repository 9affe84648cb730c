package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import app.TestSupport;
import app.core.prefs.AppPrefs;
import app.util.VpnDetector;
import lib.core.api.ApiService;

@RunWith(RobolectricTestRunner.class)
public class ApiHelperTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void registerDeviceSavesTheSession() throws Exception {
        AtomicReference<Boolean> ok = new AtomicReference<>();
        ApiHelper.registerDevice(ApiService.getDefaultDomain(), VpnDetector.getDeviceId(), new ApiHelper.ResultCallback() {
            @Override public void onFailure() { ok.set(false); }
            @Override public void onSuccess() { ok.set(true); }
        });
        TestSupport.waitFor(() -> ok.get() != null);
        assertTrue(ok.get());
        assertFalse(AppPrefs.getUserId().isEmpty());
        assertEquals(311, AppPrefs.getUserPlan().getVersionCode());
    }
}
