/*
 * Tests the server list screen against the TestSupport API server, counting list fetches under
 * LIST and listening for CountryChangedEvent on the default EventBus. open builds the screen and
 * waits until the adapter holds four rows; pick lays out the RecyclerView by hand and clicks a
 * row's view. The tests check when the list is fetched or reused, when an interstitial ad unit is
 * set, what a pick stores, whether it posts an event and closes the screen, and the toolbar's
 * title and up button.
 */
package app.vpn.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.overdreams.sharpvpn.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import app.TestSupport;
import app.core.prefs.AppPrefs;
import app.model.AdInfo;
import app.util.CountryChangedEvent;
import fsm1969.ServerHolder;
import fsm1996.acs0009.ads.AdManager;

@RunWith(RobolectricTestRunner.class)
public class ServerListActivityTest {
    private static final String LIST = "jaieoqwl";
    /**
     * Counts CountryChangedEvent posts received by on; the test object registers itself with
     * EventBus in setUp.
     */
    private int events;

    @Subscribe
    public void on(CountryChangedEvent event) {
        events++;
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.register();
        EventBus.getDefault().register(this);
    }

    private ServerListActivity open() throws Exception {
        ServerListActivity a = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        // Every test relies on this loaded state of four rows before touching the list.
        TestSupport.waitFor(() -> a.recyclerView.getAdapter().getItemCount() == 4);
        return a;
    }

    private static void pick(ServerListActivity a, int row) {
        RecyclerView list = a.recyclerView;
        // A RecyclerView creates view holders only after measure and layout, so without these
        // steps the row's holder lookup would find nothing to click.
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    @Test
    public void fetchesOnlyWhenNoneStoredReloadsFromMenuAndShowsAdAfterManualReload() throws Exception {
        // The UAL value and an int5 ad_show of 1 are stored first; adUnitId is nulled by
        // reflection so the test can see when the screen sets it: it stays null after the first
        // open and is "i5" only after the manual reload.
        AppPrefs.getPrefs().putString("UAL", "2");
        AppPrefs.setConfig(new Gson().fromJson("{'interstitial5_id':'i5','ad_param':{'int5':{'ad_show':1}}}", AdInfo.class));
        Field unit = AdManager.class.getDeclaredField("adUnitId");
        unit.setAccessible(true);
        unit.set(null, null);
        int before = TestSupport.API.requests(LIST);
        open();
        // The first open fetches the list once; the second open reuses the three stored servers
        // and makes no new request.
        assertEquals(before + 1, TestSupport.API.requests(LIST));
        assertNull(unit.get(null));

        ServerListActivity a = open();
        assertEquals(before + 1, TestSupport.API.requests(LIST));
        assertTrue(AppPrefs.getServerList().size() == 3 && ServerHolder.getCurrentServer() == null);
        // The menu reload fetches again, so the count is before + 2, and the test waits for the
        // loading flag to clear.
        shadowOf(a).clickMenuItem(R.id.action_reload);
        TestSupport.waitFor(() -> !a.loading);
        assertEquals(before + 2, TestSupport.API.requests(LIST));
        assertEquals(4, a.recyclerView.getAdapter().getItemCount());
        assertEquals("i5", unit.get(null));
    }

    @Test
    public void pickSavesPostsAndClosesButTheActiveChoiceStaysOpen() throws Exception {
        ServerListActivity a = open();
        // Row 0 is the current choice at first, so picking it keeps the screen open; row 2 saves
        // server id 2, closes and posts the first event.
        pick(a, 0);
        assertFalse(a.isFinishing());
        pick(a, 2);
        assertEquals(2, ServerHolder.getCurrentServer().getId());
        assertTrue(a.isFinishing());
        assertEquals(1, events);

        a = open();
        // Now row 2 is active, so picking it again does nothing; row 0 switches back to the best
        // choice, closes and posts the second event.
        pick(a, 2);
        assertFalse(a.isFinishing());
        pick(a, 0);
        assertTrue(a.isFinishing() && ServerHolder.getCurrentServer().isBest());

        a = open();
        // Row 0 is active again, so this pick neither closes the screen nor posts, and the total
        // stays at two.
        pick(a, 0);
        assertFalse(a.isFinishing());
        assertEquals(2, events);
    }

    @Test
    public void toolbarShowsTitleAndBackCloses() throws Exception {
        ServerListActivity a = open();
        ActionBar bar = a.getSupportActionBar();
        assertEquals(a.getString(R.string.vpn_servers), bar.getTitle());
        // DISPLAY_HOME_AS_UP is one bit of the display options, so it is tested with a mask;
        // clicking android.R.id.home then finishes the screen.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }
}
