package app.loading;

import android.content.Context;
import android.os.Handler;

import app.dialog.LoadingProgressDialog;
import app.core.prefs.AppPrefs;
import app.util.TripleDesCipher;

/**
 * Holds a single process-wide progress dialog plus static connection settings that the network
 * layer reads.
 */
public class LoadingDialog {
    /**
     * Created by show() for the caller's Context and reused while it is showing.
     */
    private static LoadingProgressDialog dialog;
    private static Handler dismissHandler;

    public static String baseUrl = "aHR0cHM6Ly9hcGkuaXBhcGkuY29tL2FwaS8=";
    public static String encryptedKey = "utvD8Sp7T4dx7jf7r6/o3vQfX1n9ypQL";
    public static boolean enabled = false;


    /**
     * Shows the shared dialog, creating it when none is showing. Any exception while showing is
     * swallowed, so a failure never reaches the caller.
     */
    public static void show(Context context) {
        try {
            // A dismissal still pending from dismiss() would close this new show.
            if (dismissHandler != null) dismissHandler.removeCallbacksAndMessages(null);
            if (dialog == null || !dialog.isShowing()) {
                dialog = new LoadingProgressDialog(context);
                // Non-cancelable, so the user can't dismiss the dialog while a request is running.
                dialog.setCancelable(false);
            }
            // Prevents a second show() on a dialog that is already visible.
            if (!dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e){}
    }

    /**
     * Decrypts the stored key on every call; nothing is cached.
     */
    public static String getKey(){
        return TripleDesCipher.decrypt(encryptedKey);
    }

    /**
     * The API host is read from preferences on each call, so a changed domain applies to the next
     * request.
     */
    public static String getHost(){
        return AppPrefs.getDomain();
    }

    /**
     * Hides the dialog 500 ms later instead of right away. Does nothing if the dialog was never
     * created or is already hidden.
     */
    public static void dismiss() {
        try {
            if (dialog != null && dialog.isShowing()) {
                // Handler() with no Looper argument binds to the calling thread's Looper, so this
                // must run on a thread that has one.
                dismissHandler = new Handler();
                dismissHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Checked again because the dialog may be hidden within the 500 ms
                            // wait.
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } catch (Exception e){}
                    }
                }, 500);
            }
        } catch (Exception e){}
    }
}
