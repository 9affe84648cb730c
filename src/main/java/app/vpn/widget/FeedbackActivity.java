/*
 * Sends user feedback when the menu action is tapped. Tapping hides the keyboard, rejects an empty
 * description with a toast, shows the shared progress dialog and calls ApiHelper.sendFeedback with
 * the description and the email. On success it shows a toast and closes the screen; on failure it
 * only hides the dialog. Both callbacks stop if the activity has already been destroyed.
 */
package app.vpn.widget;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.overdreams.sharpvpn.R;

import app.network.ApiHelper;
import app.network.ApiHelper.ResultCallback;
import app.util.ClickThrottle;
import app.util.ToastUtils;

/**
 * An activity to send feedback
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Bound in onCreate; both fields are trimmed when they are read.
     */
    EditText descriptionField, emailField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_rpt);
        super.setToolbarTitle(getString(R.string.contact_us));
        descriptionField = findViewById(R.id.et_desc);
        emailField = findViewById(R.id.et_email);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_fb, menu);
        return super.onCreateOptionsMenu(menu);
    }

    // send feedback
    private void submitFeedback() {
        hideKeyboard();
        // The email may be empty; only the description is required before sending.
        String email = emailField.getText().toString().trim();
        String description = descriptionField.getText().toString().trim();

        if (TextUtils.isEmpty(description)) {
            ToastUtils.showToastByIdQuietly(hostContext, R.string.feedback_desc_empty);
            return;
        }
        showProgress();
        ApiHelper.sendFeedback(hostContext, description, email, new ResultCallback() {
            @Override
            public void onFailure() {
                // hostContext is null once onDestroy has run, so nothing touches a destroyed
                // activity.
                if (hostContext == null) {
                    return;
                }
                dismissProgress();
            }

            @Override
            public void onSuccess() {
                if (hostContext == null) {
                    return;
                }
                dismissProgress();
                // The toast uses the activity itself, and finish then closes the screen with the
                // base fade.
                ToastUtils.showToastById(FeedbackActivity.this, R.string.feedback_success);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The send item reuses the action_reload id. ClickThrottle drops rapid repeated taps, so a
        // quick burst of taps sends one request.
        if (item.getItemId() == R.id.action_reload) {
            if (!ClickThrottle.isRapidClick()) {
                submitFeedback();
            }
        }

        // Falls through to the base class, which finishes the activity when the item is home/up.
        return super.onOptionsItemSelected(item);
    }
}
