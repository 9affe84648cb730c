/*
 * Builds user-facing intents and dialogs. shareApp sends the share text through a chooser.
 * showAfterConnect keeps a connection counter in preferences and sometimes asks for a rating
 * before running its callback. showMessageDialog offers the update path from UpdateInfo. Every
 * link opens through open, which ignores a missing handler.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.overdreams.sharpvpn.R;

import app.core.prefs.AppPrefs;
import app.model.UpdateInfo;

/**
 * Sharing the app, the rating prompt and the update dialog.
 */
public class ShareHelper {

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text,
                context.getString(R.string.app_name), context.getPackageName()));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
    }

    /**
     * Until the app is rated, every rating-interval-th connection asks for a rating; the callback
     * runs once that prompt is answered, or at once when there is none.
     */
    public static void showAfterConnect(Context context, Runnable callback) {
        UpdateInfo plan = AppPrefs.getUpdateInfo();
        // With no stored plan, the default interval of a new UpdateInfo is used.
        int interval = plan == null ? new UpdateInfo().getRatingInterval() : plan.getRatingInterval();
        int count = AppPrefs.getPrefs().getInt("RCNT") + 1;
        // The counter goes up on every call, even after the app is rated.
        AppPrefs.getPrefs().putInt("RCNT", count);
        // interval < 1 never prompts and keeps the modulo from dividing by zero. Example: with
        // interval 3, counts 1 and 2 run the callback at once, and count 3 shows the prompt.
        if (AppPrefs.hasRated() || interval < 1 || count % interval != 0) {
            callback.run();
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    // The app is marked rated before the store opens, so it is not asked again
                    // even if the store cannot open.
                    AppPrefs.markRated();
                    open(context, "market://details?id=" + context.getPackageName());
                })
                .setNegativeButton(R.string.later, null)
                .setOnDismissListener(dialog -> callback.run())
                .show();
    }

    public static void showMessageDialog(Context context, UpdateInfo info) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.update_title)
                .setMessage(info.getUpdateMessage())
                .setPositiveButton(R.string.ok, (dialog, which) -> open(context, info.getUpdatePath()))
                .setNegativeButton(R.string.later, null)
                .show();
    }

    /**
     * Used for both the store link and the update path.
     */
    private static void open(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            // no app can open it
        }
    }
}
