/*
 * Runs the launch screen. An intro animation plays while the app, in parallel, picks the API
 * domain to register the device with, and the main screen opens when both are done. finishedCount
 * is the join counter: the end of the title fade adds one and the registration path adds one, and
 * whichever step brings it to 2 calls launchMain. Registration reads a Firestore document for
 * update info, an access key and an encrypted domain list, falls back to ApiHelper.fetchAppInfo
 * when that yields no domains, fetches the location if needed, then tries each domain, then the
 * default domain and then the backup domain. When a VPN is already active, registration is skipped
 * and the counter is bumped at once.
 */
package app.vpn.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.overdreams.sharpvpn.R;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import de.blinkt.openvpn.core.VpnStatus;

import lib.core.api.ApiService;
import app.model.LocationInfo;
import app.model.SiteInfo;
import app.model.TextFields;
import app.model.UpdateInfo;
import app.network.ApiHelper;
import app.network.ApiHelper.AppInfoCallback;
import app.network.ApiHelper.LocationCallback;
import app.network.ApiHelper.ResultCallback;
import app.core.prefs.AppPrefs;
import app.util.AesHmacCipher;
import app.util.TripleDesCipher;
import app.util.VpnDetector;
import fsm1969.ServerHolder;
import fsm1996.acs0009.widget.Ha;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class SplashActivity extends BaseActivity {

    TranslateAnimation slideAnimation;

    /**
     * Used as the start offset of the slide, so the offset scales with the device width.
     */
    public int getScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    protected void checkVpnState() {
        // While the VPN is active, registration is skipped and this increment counts as the other
        // half of the join.
        if (VpnStatus.isVPNActive()) {
            finishedCount++;
            if (finishedCount == 2) {
                launchMain();
            }
        } else {
            loadRemoteConfig();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_activity);
        // Both start from onCreate, and the animation and the registration chain race to bump
        // finishedCount.
        startIntroAnimation();
        checkVpnState();
    }

    /**
     * Open the main screen unless back was pressed
     */
    final void launchMain() {
        // The progress dialog is closed in every case, but the main screen opens only if the user
        // has not backed out.
        dismissProgress();
        if (backPressed) {
            return;
        }
        Ha.Companion.launch(this);
        // Finishing here keeps the splash out of the back stack.
        finish();
    }

    /**
     * Candidate API domains in shuffled order, filled from Firestore or from app info. When it is
     * empty, registration goes straight to the default domain.
     */
    ArrayList<String> serverList = new ArrayList<>();
    /**
     * serverIndex is the domain being tried now. finishedCount reaches 2 when the animation and
     * registration have both finished, and launchMain runs on that step.
     */
    int serverIndex = 0, finishedCount = 0;

    /**
     * Attempt to register the device with a server
     *
     * @param index server index
     */
    final void tryServer(final int index) {
        // With pinging on and no VPN detected, pingServers is called and registration waits 1000
        // ms; otherwise the delay is 0. loginDefault and loginWithStoredToken repeat this same
        // rule.
        int sleep = 0;
        if (AppPrefs.isPingEnabled()) {
            if (!VpnDetector.isVpnActive()) {
                sleep = 1000;
                ApiHelper.pingServers();
            }
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String deviceId = VpnDetector.getDeviceId();
                // index is captured here, while onFailure advances serverIndex; the two stay equal
                // because only one attempt runs at a time.
                ApiHelper.registerDevice(serverList.get(index), deviceId, new ResultCallback() {
                    @Override
                    public void onFailure() {
                        if (hostContext == null) {
                            return;
                        }
                        // try next
                        serverIndex++;
                        // Example with three domains: failures on 0, 1 and 2 bring serverIndex to
                        // 3, which equals the size, so loginDefault runs next.
                        if (serverIndex < serverList.size()) {
                            tryServer(serverIndex);
                        } else {
                            loginDefault();
                        }
                    }

                    @Override
                    public void onSuccess() {
                        if (hostContext == null) {
                            return;
                        }
                        // The domain that worked is stored after encrypting it with
                        // TripleDesCipher, and the remaining domains are not tried.
                        AppPrefs.setDomain(TripleDesCipher.encrypt(serverList.get(index)));
                        finishedCount++;
                        if (finishedCount == 2) {
                            launchMain();
                        }
                    }
                });
            }
        }, sleep);
    }

    /**
     * Registers against ApiService's default domain. On failure it moves on to the backup domain
     * when one is set; otherwise it stores the default domain and still counts registration as
     * finished, so startup goes on.
     */
    protected void loginDefault() {
        int sleep = 0;
        if (AppPrefs.isPingEnabled()) {
            if (!VpnDetector.isVpnActive()) {
                sleep = 1000;
                ApiHelper.pingServers();
            }
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String deviceId = VpnDetector.getDeviceId();
                ApiHelper.registerDevice(ApiService.getDefaultDomain(), deviceId, new ResultCallback() {
                    @Override
                    public void onFailure() {
                        try {
                            if (!TextUtils.isEmpty(ApiService.getBackupDomain())) {
                                loginWithStoredToken();
                            } else {
                                AppPrefs.setDomain(ApiService.defaultDomain);
                                finishedCount++;
                                if (finishedCount == 2) {
                                    launchMain();
                                }
                            }
                        } catch (Exception e) {
                            // ignored
                        }
                    }

                    @Override
                    public void onSuccess() {
                        AppPrefs.setDomain(ApiService.defaultDomain);
                        finishedCount++;
                        if (finishedCount == 2) {
                            launchMain();
                        }
                    }
                });
            }
        }, sleep);
    }

    /**
     * Last step of the chain, using the backup domain; success and failure both count registration
     * as finished.
     */
    protected void loginWithStoredToken() {
        int sleep = 0;
        if (AppPrefs.isPingEnabled()) {
            if (!VpnDetector.isVpnActive()) {
                sleep = 1000;
                ApiHelper.pingServers();
            }
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String deviceId = VpnDetector.getDeviceId();
                ApiHelper.registerDevice(ApiService.getBackupDomain(), deviceId, new ResultCallback() {
                    @Override
                    public void onFailure() {
                        dismissProgress();
                        finishedCount++;
                        // These conditions only decide whether the default domain is stored: with
                        // a backup domain, a current server and a user id all present, the stored
                        // domain is left as it is. In both branches launchMain runs when the
                        // counter reaches 2.
                        if (!TextUtils.isEmpty(ApiService.getBackupDomain()) && ServerHolder.getCurrentServer() != null
                                && !TextUtils.isEmpty(AppPrefs.getUserId())) {
                            if (finishedCount == 2) {
                                launchMain();
                            }
                        } else {
                            AppPrefs.setDomain(ApiService.defaultDomain);
                            if (finishedCount == 2) {
                                launchMain();
                            }
                        }
                    }

                    @Override
                    public void onSuccess() {
                        finishedCount++;
                        if (finishedCount == 2) {
                            launchMain();
                        }
                    }
                });
            }
        }, sleep);
    }

    /**
     * Only the first entry is checked for emptiness. The lists built in this class never hold
     * empty strings, because empty pieces are dropped during splitting.
     */
    private void startServerAttempts() {
        if (serverList != null && serverList.size() > 0) {
            serverIndex = 0;
            if (!TextUtils.isEmpty(serverList.get(serverIndex))) {
                tryServer(serverIndex);
            } else {
                proceedDirect();
            }
        } else {
            proceedDirect();
        }

    }

    private void ensureAccess() {
        // Location is fetched only when no VPN is active and no country is stored. Both
        // callbacks go on to the server attempts, so a failed lookup does not block startup.
        if (!VpnDetector.isVpnActive() && TextUtils.isEmpty(AppPrefs.getLocation().getCountryName())) {
            ApiHelper.fetchLocation(new LocationCallback() {
                @Override
                public void onFailure() {
                    if (hostContext == null) {
                        return;
                    }
                    startServerAttempts();
                }

                @Override
                public void onSuccess(LocationInfo location) {
                    if (hostContext == null) {
                        return;
                    }
                    // Saved so that, once a country name is stored, later launches skip the
                    // lookup.
                    AppPrefs.setLocation(location);
                    startServerAttempts();
                }
            });
        } else {
            startServerAttempts();
        }
    }

    /**
     * Second source of domains, used when Firestore yields none. A failure here still goes on to
     * ensureAccess with an empty list, which leads to the default domain.
     */
    private void loadServerConfig() {
        ApiHelper.fetchAppInfo(new AppInfoCallback() {

            @Override
            public void onFailure() {
                ensureAccess();
            }

            @Override
            public void onSuccess(SiteInfo info) {
                String decrypted = AesHmacCipher.decrypt(info.homepage);
                if (!TextUtils.isEmpty(decrypted)) {
                    String[] arr = decrypted.split(";");
                    serverList = new ArrayList<>();
                    for (String str : arr) {
                        // randomly add new server
                        if (!TextUtils.isEmpty(str)) {
                            // Each non-empty piece goes in at a random index from 0 to the current
                            // size, which shuffles the list; with two domains already placed,
                            // nextInt(3) picks 0, 1 or 2.
                            int rand = new Random().nextInt(serverList.size() + 1);
                            serverList.add(rand, str);
                        }
                    }
                }

                // Extract and save fake server list
                String description = AesHmacCipher.decrypt(info.description);
                if (!TextUtils.isEmpty(description)) {
                    String[] list = description.split(";");
                    // This local list shadows the serverList field, so the domains parsed above
                    // are not changed.
                    ArrayList<String> serverList = new ArrayList<>();
                    for (String str : list) {
                        if (!TextUtils.isEmpty(str)) {
                            serverList.add(str);
                        }
                    }
                    AppPrefs.setFakeServerList(serverList);
                }

                // Reached whether or not either string decrypted to anything.
                ensureAccess();
            }
        });
    }

    ImageView monthView, starView, titleView;

    private void startIntroAnimation() {
        monthView = findViewById(R.id.ivMonth);
        starView = findViewById(R.id.ivStar);
        titleView = findViewById(R.id.ivTitle);

        // Moves vertically only, starting 70% of the screen width above its final spot; on a 1080
        // px wide screen it starts 756 px up and bounces into place over 1500 ms.
        slideAnimation = new TranslateAnimation(
                0,
                0,
                -0.7f * getScreenWidth(),
                0);

        slideAnimation.setDuration(1500);

        // Keeps the view at its end position after the animation ends.
        slideAnimation.setFillAfter(true);
        slideAnimation.setInterpolator(new BounceInterpolator());

        monthView.startAnimation(slideAnimation);

        //start animation of star after 1700 ms
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The star appears 1700 ms in, 200 ms after the 1500 ms slide has ended;
                        // then the star fade and the title fade run one after the other.
                        starView.setVisibility(View.VISIBLE);
                        playFadeInAnimations();
                    }
                });
            }
        }, 1700);
    }

    /**
     * Reads the main/info document with local persistence turned off, so the data comes from the
     * server and not from a local cache. Firestore rejects new settings once the instance is in
     * use, and that exception, like any other thrown here, sends the flow to ensureAccess.
     */
    private void loadRemoteConfig() {
        try {
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            FirebaseFirestoreSettings.Builder settingsBuilder = new FirebaseFirestoreSettings.Builder();
            settingsBuilder.setPersistenceEnabled(false);
            db.setFirestoreSettings(settingsBuilder.build());
            db.collection("main").document("info").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(Task<DocumentSnapshot> task) {
                    // After a failed read nothing is stored, and the check at the end chooses the
                    // next step from the still-empty list.
                    if (task.isSuccessful()) {
                        Map<String, Object> doc = task.getResult().getData();
                        // update info
                        TextFields textFields = new TextFields();
                        textFields.realServers = (String) doc.get("realserver_list0");
                        textFields.updateMessage = (String) doc.get("update_message");
                        textFields.updatePath = (String) doc.get("update_path");
                        // Objects.toString turns a missing field into an empty string and a
                        // numeric value into its text.
                        textFields.versionCode = Objects.toString(doc.get("version_code"), "");
                        // Update info is saved only when all three fields are non-empty.
                        if (!TextUtils.isEmpty(textFields.updateMessage)
                                && !TextUtils.isEmpty(textFields.updatePath)
                                && !TextUtils.isEmpty(textFields.versionCode)) {
                            // update
                            UpdateInfo update = new UpdateInfo();
                            update.setVersionCode(textFields.versionCode);
                            update.setUpdateMessage(textFields.updateMessage);
                            update.setUpdatePath(textFields.updatePath);
                            AppPrefs.setUpdateInfo(update);
                        }

                        // Extract access key
                        String accessKey = Objects.toString(doc.get("access_key"), "");
                        if (!TextUtils.isEmpty(accessKey)) {
                            AppPrefs.setAccessKey(accessKey);
                        }

                        // actual servers
                        String actualServers = AesHmacCipher.decrypt(textFields.realServers);
                        if (!TextUtils.isEmpty(actualServers)) {
                            String[] arr = actualServers.split(";");
                            serverList = new ArrayList<>();
                            for (String str : arr) {
                                // randomly add new server
                                if (!TextUtils.isEmpty(str)) {
                                    // The same random-index insertion as in loadServerConfig,
                                    // which shuffles the domains.
                                    int rand = new Random().nextInt(serverList.size() + 1);
                                    serverList.add(rand, str);
                                }
                            }
                        }

                        // Extract and save fake server settings
                        String fakeInterval = Objects.toString(doc.get("fakeserver_interval"), "");
                        if (!TextUtils.isEmpty(fakeInterval)) {
                            AppPrefs.setFakeServerInterval(Integer.parseInt(fakeInterval));
                        }
                        String fakeServers = AesHmacCipher.decrypt((String) doc.get("fakeserver_list0"));
                        if (!TextUtils.isEmpty(fakeServers)) {
                            String[] list = fakeServers.split(";");
                            ArrayList<String> fakeServerList = new ArrayList<>();
                            for (String str : list) {
                                if (!TextUtils.isEmpty(str)) {
                                    fakeServerList.add(str);
                                }
                            }
                            AppPrefs.setFakeServerList(fakeServerList);
                        }
                    }
                    // make sure that the app registers
                    if (serverList.size() == 0) {
                        loadServerConfig();
                    } else {
                        ensureAccess();
                    }
                }
            });
        } catch (Exception e) {
            // Any exception while setting up the read skips straight to ensureAccess with the
            // still-empty list, which leads to the default domain.
            ensureAccess();
        }
    }

    private void proceedDirect() {
        // Path for an empty domain list, going straight to the default domain.
        loginDefault();
    }

    private void playFadeInAnimations() {
        // The star's FadeInLeft runs for 1200 ms, and its end starts the title's FadeInUp for
        // another 1200 ms.
        YoYo.with(Techniques.FadeInLeft)
                .duration(1200)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator())
                .withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        titleView.setVisibility(View.VISIBLE);
                        YoYo.with(Techniques.FadeInUp)
                                .duration(1200)
                                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                                .interpolate(new AccelerateDecelerateInterpolator())
                                .withListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        super.onAnimationEnd(animator);
                                        // The end of the title fade is the animation half of the
                                        // join.
                                        finishedCount++;
                                        if (finishedCount == 2) {
                                            launchMain();
                                        }
                                    }
                                })
                                .playOn(titleView);
                    }
                })
                .playOn(starView);
    }

    /**
     * Set in onBackPressed and checked by launchMain, so registration that finishes later does not
     * open the main screen.
     */
    private boolean backPressed = false;

    @Override
    public void onBackPressed() {
        // super finishes the splash; the flag set next stops the pending launch.
        super.onBackPressed();
        backPressed = true;
    }
}
