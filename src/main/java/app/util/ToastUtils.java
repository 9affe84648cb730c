/*
 * Shows short toasts from a resource id or a string. The quiet variants catch any exception from
 * building or showing the toast.
 */
package app.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts; the quiet ones swallow any error, such as a null context.
 */
public class ToastUtils {

    public static void showToastById(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToastByIdQuietly(Context context, int resId) {
        try {
            showToastById(context, resId);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * The same as showToastByIdQuietly. It exists only as a resource-id overload next to the
     * string one.
     */
    public static void showToastQuietly(Context context, int resId) {
        showToastByIdQuietly(context, resId);
    }

    public static void showToastQuietly(Context context, String text) {
        try {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // ignored
        }
    }
}
