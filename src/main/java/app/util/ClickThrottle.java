package app.util;

import android.os.SystemClock;

/**
 * Tells a tap that follows the previous one too closely.
 */
public class ClickThrottle {
    private static final long WINDOW_MS = 500;
    private static long lastClick = -WINDOW_MS;

    public static boolean isRapidClick() {
        long now = SystemClock.uptimeMillis();
        boolean rapid = now - lastClick < WINDOW_MS;
        lastClick = now;
        return rapid;
    }
}
