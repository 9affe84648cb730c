// Stand-in for GlowTextView (not served): the glow is a plain text shadow layer.
package com.riningan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class GlowTextView extends TextView {
    private float glowRadius;

    public GlowTextView(Context context) {
        super(context);
    }

    public GlowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGlowRadius(float radius) {
        glowRadius = radius;
        setShadowLayer(radius, 0, 0, getCurrentTextColor());
    }
}
