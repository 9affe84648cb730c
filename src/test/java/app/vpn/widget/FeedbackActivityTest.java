/*
 * Drives the feedback screen against the TestSupport API server: the description and email fields
 * are filled, the send menu item is clicked, and the server's recorded feedback and request counts
 * are read back. setUp stores the server's URL, encrypted with TripleDesCipher, as the domain
 * before the activity is built, so the screen's requests reach that server. One test covers a
 * successful send; the other covers a blank description, a double tap and a failed send.
 */
package app.vpn.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import androidx.appcompat.view.menu.MenuItemImpl;

import com.overdreams.sharpvpn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.TestSupport;
import app.core.prefs.AppPrefs;
import app.util.TripleDesCipher;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    /**
     * Request path whose count on the API server shows how many sends went out; tests compare it
     * before and after.
     */
    private static final String SEND = "hhhqoeiqlkq";
    private FeedbackActivity a;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        AppPrefs.setDomain(TripleDesCipher.encrypt(TestSupport.API.url()));
        a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
    }

    private void send(String desc) {
        ((EditText) a.findViewById(R.id.et_desc)).setText(desc);
        // On this screen the item with id action_reload is the send action.
        shadowOf(a).clickMenuItem(R.id.action_reload);
    }

    @Test
    public void sendStoresDescriptionAndEmailThenToastsAndCloses() throws Exception {
        TestSupport.register();
        // The send item must be shown as an action button in the toolbar, not in the overflow
        // menu.
        assertTrue(((MenuItemImpl) shadowOf(a).getOptionsMenu().findItem(R.id.action_reload)).requiresActionButton());
        ((EditText) a.findViewById(R.id.et_email)).setText(" me@example.com ");
        // Both fields carry surrounding spaces; the stored contents and email must come back
        // trimmed.
        send(" It drops. ");
        TestSupport.waitFor(a::isFinishing);
        Map<String, String> last = TestSupport.API.feedback().get(TestSupport.API.feedback().size() - 1);
        assertEquals("It drops.", last.get("contents"));
        assertEquals("me@example.com", last.get("email"));
        assertEquals(AppPrefs.getUserId(), last.get("user_id"));
        assertEquals(a.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyDescriptionSendsNothingRepeatTapsSendOnceAndFailureKeepsOpen() throws Exception {
        int before = TestSupport.API.requests(SEND);
        // A blank description only toasts feedback_desc_empty; after 600 ms the send count is
        // still unchanged.
        send("  ");
        TestSupport.runFor(600);
        assertEquals(a.getString(R.string.feedback_desc_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(before, TestSupport.API.requests(SEND));

        // Two quick taps make one request, counted as before + 1; here the send ends in the
        // error_api toast and the screen stays open.
        send("x");
        send("x");
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast().equals(a.getString(R.string.error_api)));
        TestSupport.runFor(600);
        assertEquals(before + 1, TestSupport.API.requests(SEND));
        assertFalse(a.isFinishing());
    }
}
