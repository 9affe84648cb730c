/*
 * Gives its subclasses helpers for the action bar, the soft keyboard, a loading dialog and
 * broadcast receivers, and adds a fade transition to every startActivity(Intent) and finish.
 * Receivers added through registerActionReceiver and the event bus registration are recorded in
 * fields so onDestroy can undo them. hostContext is set in onCreate and cleared in onDestroy, and
 * the subclasses' async callbacks test it for null to detect a destroyed activity. showProgress
 * and dismissProgress share one Handler, so a new show can cancel a pending delayed dismissal.
 */
package app.vpn.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.overdreams.sharpvpn.R;

import org.greenrobot.eventbus.EventBus;

import fsm2009.handler.IntentHandler;
import app.dialog.LoadingProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A base activity with toolbar, progress dialog and broadcast receiver helpers
 */
public class BaseActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Created lazily by showProgress and reused after that; onDestroy dismisses it if it is still
     * showing.
     */
    LoadingProgressDialog progressDialog;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * normally the main thread, so delayed dismissals run there.
     */
    private final Handler progressHandler = new Handler();
    /**
     * Non-null only between onCreate and onDestroy; subclass callbacks return early when it is
     * null.
     */
    protected Context hostContext;
    /**
     * Holds each receiver added by registerActionReceiver so that onDestroy can unregister all of
     * them.
     */
    private List<BroadcastReceiver> receivers = new ArrayList<>();

    /**
     * Register broadcast action
     *
     * @param action  action name
     * @param handler handle broadcast handler
     */
    public void registerActionReceiver(final String action, final IntentHandler handler) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // An intent with no action makes requireNonNull throw. The catch below
                    // swallows that, along with any failure inside the handler, so a bad broadcast
                    // does not crash the receiver.
                    if (intent != null && Objects.requireNonNull(intent.getAction()).equals(action)) {
                        handler.handle(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // The receiver is recorded for onDestroy, and its filter matches only this one action.
        receivers.add(receiver);
        registerReceiver(receiver, new IntentFilter(action));
    }

    /**
     * Setup toolbar
     *
     * @param title     title
     * @param allowBack whether to show a back button
     */
    public void setupToolbar(String title, boolean allowBack) {
        // Needs an action bar from the theme or a set toolbar, because getSupportActionBar returns
        // null otherwise.
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (allowBack) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        // The title is set in both cases; with allowBack false, the display flags are left as they
        // were.
        actionBar.setTitle(title);
    }

    // Set toolbar with title, which allows to have a back button
    public void setToolbarTitle(String title) {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        // These flags are the same as setupToolbar with allowBack true, so the up button reaches
        // onOptionsItemSelected and finishes the activity.
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(title);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the fade replaces the default exit transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From here on, callbacks see a non-null hostContext until onDestroy.
        hostContext = this;
    }

    /**
     * Set only by registerEventBus; onDestroy unregisters from the bus only when it is true.
     */
    boolean eventBusRegistered = false;

    @Override
    protected void onDestroy() {
        // Cleared first so that async callbacks arriving during or after teardown see null and
        // stop.
        hostContext = null;
        if (eventBusRegistered) {
            EventBus.getDefault().unregister(this);
        }
        if (receivers != null) {
            for (BroadcastReceiver receiver : receivers) {
                try {
                    // Each unregister has its own try, so one failure does not leave the remaining
                    // receivers registered.
                    unregisterReceiver(receiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            receivers.clear();
        }
        // Dismissed before super.onDestroy so the dialog does not outlive the activity's window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The up/home button closes the screen through finish, which also plays the fade.
        if (i == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hide soft keyboard
     */
    public void hideKeyboard() {
        // Uses the window token of the content root, so the keyboard is hidden no matter which
        // view in this window has focus.
        View view = findViewById(android.R.id.content);
        if (view != null) {
            ((InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0
            );
        }
    }

    /**
     * Start an activity
     *
     * @param intent the intent to open an activity
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Every start that goes through this overload, from this class or a subclass, gets the
        // fade transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Display progress dialog
     */
    protected void showProgress() {
        try {
            // A dismissal still pending from dismissProgress would close this new show.
            progressHandler.removeCallbacksAndMessages(null);
            if (progressDialog == null) {
                progressDialog = new LoadingProgressDialog(this);
                // Not cancelable, so the back key does not close it; only dismissProgress or
                // onDestroy does.
                progressDialog.setCancelable(false);
            }
            // Calling this again while the dialog is shown still leaves just one dialog.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Dismiss progress dialog if needed
     */
    protected void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                // Dismissal waits 500 ms and checks the dialog again at that time. A showProgress
                // call within that window cancels the pending task.
                progressHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Checked again because onDestroy or another path may have dismissed
                            // the dialog during the 500 ms wait.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                }, 500);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Register event bus
     */
    protected void registerEventBus() {
        EventBus.getDefault().register(this);
        // Recorded so that onDestroy knows it must unregister.
        eventBusRegistered = true;
    }
}
