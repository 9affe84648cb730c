/*
 * Exercises the progress dialog and action receiver helpers reached through FeedbackActivity,
 * stepping Robolectric's paused main looper by hand so that delayed dismissals can be timed to the
 * millisecond. Each test starts after TestSupport.reset() with a fully set-up activity, whose
 * controller is later run to destroy to see what outlives the screen.
 */
package app.vpn.widget;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.TestSupport;
import app.loading.LoadingDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /**
     * Kept so tests can pause, stop and destroy the same activity that a points to.
     */
    private ActivityController<FeedbackActivity> controller;
    private FeedbackActivity a;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
        a = controller.get();
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task due by then; tests use it to
     * step across the 500 ms hide delay.
     */
    private static void idle(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void progressShowsOnceAndHides500msLater() {
        a.showProgress();
        a.showProgress();
        LoadingDialog.show(a);
        LoadingDialog.show(a);
        // Four show calls leave only two shown dialogs, so repeated shows on either path do not
        // stack new ones.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        a.dismissProgress();
        LoadingDialog.dismiss();
        // At 499 ms after dismissal every dialog still shows; one more millisecond, reaching 500,
        // hides them all.
        idle(499);
        for (Dialog d : ShadowDialog.getShownDialogs()) assertTrue(d.isShowing());
        idle(1);
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
    }

    @Test
    public void progressShownAgainWithinTheWaitStaysAndFollowsTheNewScreen() {
        a.showProgress();
        LoadingDialog.show(a);
        a.dismissProgress();
        LoadingDialog.dismiss();
        // Showing again 100 ms into the wait and then idling 500 ms, past the old 500 ms mark,
        // leaves both dialogs up.
        idle(100);
        a.showProgress();
        LoadingDialog.show(a);
        idle(500);
        for (Dialog d : ShadowDialog.getShownDialogs()) assertTrue(d.isShowing());
        LoadingDialog.dismiss();
        idle(500);
        // Once the first screen is destroyed, a show on a new activity must give a dialog whose
        // base context is that new activity.
        controller.pause().stop().destroy();
        FeedbackActivity next = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        LoadingDialog.show(next);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertSame(next, ((ContextWrapper) shown.getContext()).getBaseContext());
    }

    @Test
    public void receiverGetsOnlyItsActionUntilDestroy() {
        List<String> got = new ArrayList<>();
        // Each receiver is registered for one action, so the broadcast of "three" reaches neither
        // and "one" reaches only the first.
        a.registerActionReceiver("one", i -> got.add("1:" + i.getAction()));
        a.registerActionReceiver("two", i -> got.add("2:" + i.getAction()));
        a.sendBroadcast(new Intent("one"));
        a.sendBroadcast(new Intent("three"));
        // The 1 ms idle lets the queued broadcasts be delivered on the main looper before the list
        // is read.
        idle(1);
        assertEquals(List.of("1:one"), got);
        // After destroy neither receiver gets the new broadcasts, so the list keeps its single
        // entry.
        controller.pause().stop().destroy();
        a.sendBroadcast(new Intent("one"));
        a.sendBroadcast(new Intent("two"));
        idle(1);
        assertEquals(List.of("1:one"), got);
    }
}
