/*
 * Static start entry point taking a context, an auto flag and a path.
 */
package fsm2009.helper;

import android.content.Context;

public class VpnHelper {
    public static void start(Context context, boolean auto, String path) {

    }
}
