/*
 * Asks whether to leave the app with Yes and No buttons. Each button reports to its Callback
 * method, and the dialog closes as AlertDialog buttons do.
 */
package fsm1996.acs0009.dialogs;

import android.app.AlertDialog;
import android.content.Context;

import com.overdreams.sharpvpn.R;

/**
 * Asks whether to leave the app.
 */
public class ExitDialog extends AlertDialog {

    public interface Callback {
        void onPositive();
        void onNegative();
    }

    public ExitDialog(Context context, int type, Callback callback) {
        super(context);
        setMessage(context.getString(R.string.exit_message));
        // The callback must be non-null, or a button tap throws.
        setButton(BUTTON_POSITIVE, context.getString(R.string.yes), (dialog, which) -> callback.onPositive());
        setButton(BUTTON_NEGATIVE, context.getString(R.string.no), (dialog, which) -> callback.onNegative());
    }
}
