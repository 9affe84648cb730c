/*
 * Checks that SquareFrameLayout takes its height from the width spec: an exact width of 300 gives
 * a 300 by 300 measure whether the height spec is exact 100, at-most 900 or unspecified.
 */
package app.vpn.customview;

import static org.junit.Assert.assertEquals;

import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SquareFrameLayoutTest {

    @Test
    public void measuresSquareFromWidthWhateverTheHeight() {
        SquareFrameLayout view = new SquareFrameLayout(RuntimeEnvironment.getApplication());
        // The third entry is the bare UNSPECIFIED constant, which as a spec is size 0 in
        // unspecified mode.
        int[] heights = {MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(900, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED};
        for (int h : heights) {
            view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), h);
            assertEquals(300, view.getMeasuredWidth());
            assertEquals(300, view.getMeasuredHeight());
        }
    }
}
