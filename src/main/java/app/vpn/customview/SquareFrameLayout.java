/*
 * Measures this FrameLayout with its width spec in both directions, so its height follows the
 * width it is given and the height constraint from the parent is discarded; the four constructors
 * only pass through to the framework.
 */
package app.vpn.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {

    public SquareFrameLayout(Context context) {
        super(context);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // the width spec is used for both dimensions to keep the layout square
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Because the width spec is passed twice, a parent that gives an exact 300 px width gets a
        // 300 by 300 frame, whatever height it offered.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
