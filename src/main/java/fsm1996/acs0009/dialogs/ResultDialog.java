package fsm1996.acs0009.dialogs;

import android.app.AlertDialog;
import android.content.Context;

import com.overdreams.sharpvpn.R;

/**
 * Shows a message. The ad it may carry never fills, so the callback hears of no ad.
 */
public class ResultDialog extends AlertDialog {

    public interface OnResultCallback {
        void onAdShow();
        void onAdError();
    }

    public ResultDialog(Context context, String msg, OnResultCallback callback) {
        super(context);
        setMessage(msg);
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (dialog, which) -> dismiss());
    }
}
