/*
 * The main VPN screen: it shows the connection state, lets the user pick a server, share the app
 * or connect, and shows ads at set points. A connect tap runs connect, which gets a server config
 * (ping, then verifyServer or fetchServer, with a Firestore document and then the saved profile as
 * fallbacks) and passes the saved server to launchVpn. VPN status broadcasts come back through
 * parseStatus, onVpnLevel and onConnectionState, which update the button, spinners and status
 * text, show ads on connect and send a check report after a disconnect. The current server lives
 * in ServerHolder and the settings in AppPrefs. The check time, download URL and timeout stored
 * during a server fetch are later read by the UPDATE_TIME receiver and SpeedTestTask, and a
 * Firestore snapshot listener rewrites the stored domain lists while the activity lives.
 */
package fsm1996.acs0009.widget

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Rect
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.ListenerRegistration
import com.overdreams.sharpvpn.R
import com.riningan.widget.GlowTextView

import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.VpnStatus

import fsm1969.ServerHolder
import fsm1969.model.ServerInfo
import fsm1996.acs0009.ads.AdCallback
import fsm1996.acs0009.ads.AdManager
import fsm1996.acs0009.ads.BannerAd
import app.network.ApiHelper
import app.vpn.widget.BaseActivity
import app.vpn.widget.ServerListDialog
import fsm1996.acs0009.dialogs.ExitDialog
import fsm1996.acs0009.dialogs.ResultDialog
import app.model.AdInfo
import app.model.ServerConfig
import app.model.UpdateInfo
import app.core.prefs.AppPrefs
import app.util.AesHmacCipher
import app.util.ClickThrottle
import app.util.CountryChangedEvent
import app.util.RepoInfo
import app.util.ShareHelper
import app.util.ToastUtils
import app.util.TripleDesCipher
import app.util.VpnDetector
import fsm1996.net.Pinger
import fsm2009.Ex

import fsm2009.handler.IntentHandler

import fr.bmartel.speedtest.SpeedTestReport
import fr.bmartel.speedtest.SpeedTestSocket
import fr.bmartel.speedtest.inter.ISpeedTestListener
import fr.bmartel.speedtest.model.SpeedTestError

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.util.ArrayList
import java.util.Random

/**
 * The activity is its own click listener, so the country row, connect button and share row all go
 * through onClick, which drops taps that ClickThrottle reports as rapid.
 */
class Ha : BaseActivity(), View.OnClickListener {
    private lateinit var statusText: TextView
    private lateinit var spinKit: SpinKitView
    private lateinit var spinKitSecond: SpinKitView
    private lateinit var connectImage: ImageView
    private lateinit var countryText: TextView

    // 首次快照回调被跳过
    private var fetchEnabled = true
    /**
     * When true, the next disconnect starts a new connect with an ad and skips the check report.
     */
    private var reconnectPending: Boolean = false

    /**
     * Set by the home-key broadcast and read by the next onResume, which may then show an
     * interstitial.
     */
    private var showAdOnResume: Boolean = false

    private lateinit var bottomBanner: BannerAd

    private var serverListener: ListenerRegistration? = null

    /**
     * Real server domains from the latest control-info snapshot, in random order; the list is
     * replaced on each snapshot.
     */
    var serverDomains: ArrayList<String> = ArrayList()

    /**
     * Check time from the last server config. The UPDATE_TIME handler runs a speed test only when
     * a broadcast's time equals this value, then resets it to 0.
     */
    private var lastUpdateTime: Int = 0
    /**
     * Download URL for the speed test; when it is empty, SpeedTestTask uses its built-in URL.
     */
    private var speedTestUrl: String = ""
    /**
     * Uptime in whole seconds at the last resume ad; it is compared with the splash delay to space
     * resume ads apart.
     */
    private var lastAdTime: Long = 0
    /**
     * Fixed speed-test length in seconds; a value below 1 means an open-ended download.
     */
    private var testTimeout: Int = 0
    /**
     * True while the loading spinner replaces the connect label; it keeps showLoadingUi from
     * running twice.
     */
    private var uiBusy: Boolean = false
    /**
     * Set on the first initBanner call even when banners are off, so a later call never builds a
     * banner.
     */
    private var bannerInitialized: Boolean = false

    /**
     * Holds the VPN service's internal interface only between the binding's connect and disconnect
     * callbacks.
     */
    private val vpnConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            vpnBinder = IOpenVPNServiceInternal.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            vpnBinder = null
        }
    }

    private var vpnBinder: IOpenVPNServiceInternal? = null

    /**
     * Coarse state that onVpnLevel derives from the finer ConnectionStatus levels before
     * onConnectionState updates the screen.
     */
    enum class ConnectionState {
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }

    /**
     * Back never finishes the activity directly; the exit dialog decides between finishing and
     * moving the task to the back.
     */
    override fun onBackPressed() {
        showExitDialog()
    }

    override fun onClick(v: View) {
        if (ClickThrottle.isRapidClick()) {
            return
        }

        when (v.id) {
            R.id.relCountry -> showServerListDialog()
            R.id.llShare -> ShareHelper.shareApp(hostContext)
            R.id.relConnect -> {
                // While the VPN is active, the button opens Ex instead of connecting again.
                if (VpnStatus.isVPNActive()) {
                    // Clearing the flag here lets the loading view show again on a later tap,
                    // after the tunnel is down.
                    if (uiBusy) uiBusy = false
                    startActivity(Ex.createIntent(ServerHolder.getAppContext()))
                } else {
                    if (!this.uiBusy) {
                        showLoadingUi()
                    }
                    // Passing true lets connect show an interstitial to account level 0 users when
                    // splash ads are on.
                    connect(true)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_mha)

        // Views must be bound first, because initState writes the country image and text through
        // the lateinit fields.
        bindViews()
        initState()
        initPreferences()
        registerReceivers()
        registerEventBus()

        // The Firestore listener starts last and runs until onDestroy removes its registration.
        listenControlInfo()
    }

    override fun onDestroy() {
        if (serverListener != null) {
            // Removing the registration stops snapshot callbacks from writing prefs after the
            // activity is gone.
            serverListener?.remove()
        }
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: CountryChangedEvent) {
        // Refreshes the country row whenever a CountryChangedEvent is posted.
        updateCountryUi()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(repoInfo: RepoInfo) {
        // The progress view is closed first, so it does not stay on screen behind the message
        // dialog.
        dismissProgress()
        showMessageDialog(repoInfo.content)
    }

    override fun onPause() {
        unbindService(vpnConnection)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        val service = Intent(this, OpenVPNService::class.java)
        service.action = "com.overdreams.sharpvpn.START_SERVICE"
        // The bind here is paired with the unbind in onPause, so the binder is only held while the
        // activity is in the foreground.
        bindService(service, vpnConnection, Context.BIND_AUTO_CREATE)


        // Only a resume after a home-key press counts. The ad needs splash ads on, account level 0
        // and at least the splash delay since the last resume ad. For example, a last ad at uptime
        // 100 s and a resume at 130 s with a delay of 60 s give 30 < 60, so the method returns
        // without an ad.
        if (showAdOnResume) {
            showAdOnResume = false
            if (AppPrefs.isSplashEnabled() && AppPrefs.getUserAccountLevel() == 0) {
                val now = SystemClock.uptimeMillis() / 1000
                if (now - lastAdTime < AppPrefs.getSplashDelay()) {
                    return
                }
                // The timestamp advances only when an ad is already loaded; otherwise show is
                // called with a callback that shows again once loading ends, and the cooldown
                // stays open.
                if (AdManager.isReady()) {
                    lastAdTime = now
                }
                AdManager.show(object : AdCallback {
                    override fun loaded() {
                        AdManager.show(this)
                    }

                    override fun loadFailed(str: String) {}

                    override fun showed() {}

                    override fun clicked() {}

                    override fun closed() {}

                    override fun loadError() {}

                    override fun showFailed() {}
                })
            }
        }
        showAdOnResume = false
    }

    private fun bindViews() {
        this.countryLayout = findViewById<LinearLayout>(R.id.relCountry)
        this.countryText = findViewById<TextView>(R.id.txtCountry)
        this.countryImage = findViewById<ImageView>(R.id.imgCountry)
        this.statusText = findViewById<TextView>(R.id.tvStatus)
        this.connectImage = findViewById<ImageView>(R.id.ivConnect)

        this.connectBackImage = findViewById<ImageView>(R.id.ivConnectBack)
        this.connectText = findViewById<GlowTextView>(R.id.tvConnect)
        this.spinKit = findViewById<SpinKitView>(R.id.spin_kit)
        this.spinKitSecond = findViewById<SpinKitView>(R.id.spin_kit_2)

        this.shareLayout = findViewById<LinearLayout>(R.id.llShare)
        this.connectLayout = findViewById<RelativeLayout>(R.id.relConnect)

        this.countryLayout.setOnClickListener(this)
        this.connectLayout.setOnClickListener(this)
        this.shareLayout.setOnClickListener(this)
        this.statusText.setText("")



        // The first status follows the VPN at creation time: connected gets the full connected
        // look, an active but unconnected tunnel gets only the connecting text, and anything else
        // gets the ready text.
        if (VpnStatus.isConnected()) {
            showConnected()
        } else if (VpnStatus.isVPNActive()) {
            showConnecting()
        } else {
            setReadyMessage()
        }
    }

    private lateinit var countryLayout: LinearLayout
    private lateinit var countryImage: ImageView
    private lateinit var connectLayout: RelativeLayout
    private lateinit var shareLayout: LinearLayout
    private lateinit var connectBackImage: ImageView

    private lateinit var connectText: GlowTextView


    // Opens the preference store before the first reads.
    private fun initPreferences() {
        AppPrefs.getPrefs()
    }

    private fun initState() {
        // prepareServer starts the service or the ads first; applySavedServer may then open an
        // update dialog.
        this.prepareServer()
        this.updateCountryUi()
        this.applySavedServer()
    }

    private fun initAds() {
        // The app ID and ad unit IDs come from the config in AppPrefs, which prepareServer may
        // have just replaced with new ad info.
        MobileAds.initialize(this, AppPrefs.getConfig().getAppId())
        this.initBanner()
        if (AppPrefs.isSplashEnabled()) {
            AdManager.init(AppPrefs.getConfig().getInterstitial6Id())
            AdManager.load()
        }
    }

    private fun prepareServer() {
        // When already connected, the stored ad config is used as it is. Otherwise the service is
        // started, the servers may be pinged, and ad info is fetched after 1000 ms if a ping was
        // sent, else at once. Ads are set up on success and on failure, so a failed fetch falls
        // back to the saved config.
        if (VpnStatus.isConnected()) {
            initAds()
        } else {
            initVpnService()
            var delay = 0
            if (AppPrefs.isPingEnabled()) {
                // No ping is sent, and no delay is added, while VpnDetector reports an active VPN.
                if (!VpnDetector.isVpnActive()) {
                    ApiHelper.pingServers()
                    delay = 1000
                }
            }
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    ApiHelper.fetchAdInfo(object : ApiHelper.AdInfoCallback {
                        override fun onSuccess(adInfo: AdInfo) {
                            dismissProgress()
                            AppPrefs.setConfig(adInfo)
                            initAds()
                        }

                        override fun onFailure(msg: String) {
                            dismissProgress()
                            initAds()
                        }
                    })
                }
            }, delay.toLong())
        }
    }

    private fun registerReceivers() {
        // VPN status broadcasts carry a "status" extra, which parseStatus turns into a
        // ConnectionStatus.
        val vpnFilter = "com.overdreams.sharpvpn" + ".VPN_STATUS"
        registerActionReceiver(vpnFilter, object : IntentHandler {
            override fun handle(intent: Intent?) {
                if (intent != null) {
                    parseStatus(intent)
                }
            }
        })

        val updateFilter = "com.overdreams.sharpvpn" + "BC_" + "UPDATE_TIME"
        registerActionReceiver(updateFilter, object : IntentHandler {
            override fun handle(intent: Intent?) {
                if (intent == null) return
                // toInt truncates the long time before the comparison. A match runs one
                // SpeedTestTask, and the reset to 0 keeps the same time from running it again.
                val time: Long = intent.getLongExtra("time", 0)
                if (lastUpdateTime == time.toInt()) {
                    SpeedTestTask().execute("")
                    lastUpdateTime = 0
                }
            }
        })

        // A close-system-dialogs broadcast with reason "homekey" marks the next onResume as a
        // chance to show an interstitial.
        val dialogFilter = "android.intent.action.CLOSE_SYSTEM_DIALOGS"
        registerActionReceiver(dialogFilter, object : IntentHandler {
            override fun handle(intent: Intent?) {
                if (intent == null) return
                val action: String? = intent.getAction()
                if (action != "android.intent.action.CLOSE_SYSTEM_DIALOGS") {
                    return
                }
                val reason: String? = intent.getStringExtra("reason")
                if (reason == "homekey") {
                    showAdOnResume = true
                }
            }
        })
    }

    private fun parseStatus(intent: Intent) {
        // The "status" extra is required: a missing extra throws on !!, and a name that is not a
        // ConnectionStatus constant throws in valueOf.
        val status = intent.getStringExtra("status")!!
        onVpnLevel(ConnectionStatus.valueOf(status))
    }

    private fun showReadyUi() {
        // Resets to the idle look: small spinner shown, loading spinner hidden, connect label
        // dimmed with a narrow glow, busy flag cleared.
        if (uiBusy) uiBusy = false

        statusText.text = getString(R.string.string_ready)
        spinKit.visibility = View.VISIBLE
        spinKitSecond.visibility = View.GONE
        connectImage.setImageResource(R.drawable.btn_back)
        connectBackImage.visibility = View.GONE
        connectText.visibility = View.VISIBLE
        connectText.setGlowRadius(10f)
        connectText.alpha = 0.5f
        connectText.text = getString(R.string.connect)
    }

    /****
     * VIEW ui LOGIC BEGIN **/
    // 连接-准备状态
    fun setReadyMessage() {
        // Only the status text changes here; the spinners and the button keep their current look.
        statusText.text = getString(R.string.string_ready)
    }

    // 连接中
    private fun showConnecting() {
        statusText.text = getString(R.string.connecting)
    }

    // 已连接
    private fun showConnected() {
        // The connected look hides both spinners and shows the label fully opaque with a wide
        // glow.
        if (uiBusy) uiBusy = false
        statusText.text = ""
        spinKit.visibility = View.GONE
        spinKitSecond.visibility = View.GONE
        connectImage.setImageResource(R.drawable.btn_connected_back)
        connectBackImage.visibility = View.VISIBLE
        connectText.visibility = View.VISIBLE
        connectText.setGlowRadius(60f)
        connectText.alpha = 1f
        connectText.text = getString(R.string.string_connected)
    }

    private fun handleConnected() {
        showConnected()
        // On connect, account level 0 gets an interstitial after the interstitial delay in ms and
        // level 2 gets one at once; other levels get none. The share prompt after connect runs in
        // every case.
        if (AppPrefs.isInterstitialEnabled()) {
            if (AppPrefs.getUserAccountLevel() == 0) {
                Handler().postDelayed({
                    AdManager.show(object : AdCallback {
                        override fun loaded() {}

                        override fun loadFailed(error: String) {}

                        override fun showed() {}

                        override fun clicked() {}

                        override fun closed() {}

                        override fun loadError() {}

                        override fun showFailed() {}
                    })
                }, AppPrefs.getInterstitialDelay().toLong())
            } else if (AppPrefs.getUserAccountLevel() == 2) {
                AdManager.show(object : AdCallback {
                    override fun loaded() {}

                    override fun loadFailed(error: String) {}

                    override fun showed() {}

                    override fun clicked() {}

                    override fun closed() {}

                    override fun loadError() {}

                    override fun showFailed() {}
                })
            }
        }
        ShareHelper.showAfterConnect(hostContext) {}
    }

    // 正在加载
    private fun showLoadingUi() {
        if (uiBusy) {
            return
        }
        // The flag stays set until showReadyUi, showConnected or a tap while the VPN is active
        // clears it.
        uiBusy = true
        spinKit.visibility = View.GONE
        spinKitSecond.visibility = View.VISIBLE

        connectText.visibility = View.GONE
    }

    // VIEW提示弹框
    fun showMessageDialog(msg: String) {
        // Any exception while building or showing the dialog is swallowed, so a failed dialog
        // leaves the screen unchanged.
        try {
            ResultDialog(hostContext, msg, object : ResultDialog.OnResultCallback {
                override fun onAdShow() {
                }

                override fun onAdError() {
                }
            }).show()
        } catch (e: Exception) {
        }
    }

    // 更新国家标识
    private fun updateCountryUi() {
        val server: ServerInfo? = ServerHolder.getCurrentServer()
        // A missing server, or one marked best, shows the automatic icon and the best-choice
        // label.
        if (server == null || server.isBest()) {
            countryImage.setImageResource(R.drawable.ic_auto)
            countryText.text = getString(R.string.best_choice)
        } else {
            countryImage.setImageResource(server.getFlagRes())
            countryText.text = server.getName()
        }
    }

    // 退出弹框
    private fun showExitDialog() {
        // Account level 2 sees the ad at once. Level 0 sees it after the configured delay, and
        // only while connected.
        if (AppPrefs.isOpenAdEnabled() && AppPrefs.getUserAccountLevel() == 2) {
            AdManager.show(object : AdCallback {
                override fun loaded() {}

                override fun loadFailed(error: String) {}

                override fun showed() {}

                override fun clicked() {}

                override fun closed() {}

                override fun loadError() {}

                override fun showFailed() {}
            })
        }
        var dialog: ExitDialog? = null
        // While connected, confirming exit only moves the task to the back. Otherwise it
        // finishes the activity.
        if (VpnStatus.isConnected()) {
            if (AppPrefs.isOpenAdEnabled() && AppPrefs.getUserAccountLevel() == 0) {
                Handler().postDelayed({
                    AdManager.show(object : AdCallback {
                        override fun loaded() {}

                        override fun loadFailed(error: String) {}

                        override fun showed() {}

                        override fun clicked() {}

                        override fun closed() {}

                        override fun loadError() {}

                        override fun showFailed() {}
                    })
                }, AppPrefs.getOpenAdDelay().toLong())
            }

            dialog = ExitDialog(hostContext, 1, object : ExitDialog.Callback {
                override fun onPositive() {
                    moveTaskToBack(true)
                }

                override fun onNegative() {}
            })
        } else {
            dialog = ExitDialog(hostContext, 1, object : ExitDialog.Callback {
                override fun onPositive() {
                    finish()
                }

                override fun onNegative() {}
            })
        }
        // Both branches assign the dialog, so the non-null assertion always holds; a tap outside
        // does not close it.
        dialog!!.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    // 选择服务器列表
    private fun showServerListDialog() {
        // After show, the dialog window is resized to the activity's visible display frame, which
        // leaves out areas such as the status bar.
        val dialog: Dialog = ServerListDialog(this)
        dialog.show()
        val window: Window = this.window
        val rect = Rect()

        window.decorView.getWindowVisibleDisplayFrame(rect)

        dialog.window!!.setLayout(rect.width(), rect.height());

        dialog.setCanceledOnTouchOutside(false);
    }

    private fun onVpnLevel(level: ConnectionStatus) {
        // Only three levels set a coarse state: DISCONNECTING maps to DISCONNECTED, STARTING to
        // CONNECTING and CONNECTED to CONNECTED. Any other level leaves it null, so only the text
        // below can change.
        var state: ConnectionState? = null
        when (level) {
            ConnectionStatus.LEVEL_DISCONNECTING -> state = ConnectionState.DISCONNECTED
            ConnectionStatus.LEVEL_STARTING -> state = ConnectionState.CONNECTING
            ConnectionStatus.LEVEL_CONNECTED -> state = ConnectionState.CONNECTED
            else -> {
            }
        }
        if (state != null) {
            onConnectionState(state)
        }
        // The finer-grained status texts are applied only while the VPN is active, or on an auth
        // failure, which ends the tunnel. The coarse state change above runs in either case.
        if (!VpnStatus.isVPNActive() && level != ConnectionStatus.LEVEL_AUTH_FAILED) {
            return
        }

        // For example, LEVEL_AUTH_FAILED with no active VPN has no coarse state, passes the
        // filter, resets the screen through DISCONNECTED and shows the failure text.
        // LEVEL_VPNPAUSED does the same but only while the VPN is active.
        when (level) {
            ConnectionStatus.LEVEL_START -> statusText.setText(R.string.connecting)
            ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED -> statusText.setText(R.string.string_authenticating)
            ConnectionStatus.LEVEL_VPNPAUSED -> {
                onConnectionState(ConnectionState.DISCONNECTED)
                statusText.setText(R.string.string_connection_paused)
            }

            ConnectionStatus.LEVEL_CONNECTED -> {
            }
            ConnectionStatus.LEVEL_AUTH_FAILED -> {
                onConnectionState(ConnectionState.DISCONNECTED)
                statusText.setText(R.string.string_authentication_failed)
            }

            ConnectionStatus.LEVEL_NONETWORK, ConnectionStatus.LEVEL_NOTCONNECTED -> {
            }
            ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET -> {
                showConnectingState()
                statusText.setText(R.string.string_waiting_for_server)
            }

            ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT -> statusText.setText(R.string.string_waiting_for_user)
            else -> {
            }
        }

    }

    /**
     * CONNECTED runs handleConnected with its ads, CONNECTING changes only the text, and every
     * other state resets to ready and then either reconnects or sends a report.
     */
    private fun onConnectionState(state: ConnectionState) {
        if (state === ConnectionState.CONNECTED) {
            handleConnected()
        } else if (state === ConnectionState.CONNECTING) {
            showConnecting()
        } else {
            statusText.setText("")
            showReadyUi()
            if (reconnectPending) {
                reconnectPending = false
                connect(true)
                return
            }
            // With a stored auth key, each disconnect sends a check with number 2 and the key as
            // its type, after the optional ping delay.
            if (!TextUtils.isEmpty(AppPrefs.getAuthKey())) {
                startSpeedTest(2, AppPrefs.getAuthKey())
            }
        }
    }

    private fun checkServerVersion(updateInfo: UpdateInfo) {
        // The update dialog appears only for a version code above 310: 311 shows it, 310 does not.
        if (updateInfo.versionCode > 310) {
            ShareHelper.showMessageDialog(hostContext, updateInfo)
        }
    }

    private fun applySavedServer() {
        // Uses update info stored earlier; nothing is fetched here.
        val updateInfo = AppPrefs.getUpdateInfo()
        if (updateInfo != null) {
            this.checkServerVersion(updateInfo)
        }
    }

    private fun connect(showAd: Boolean) {
        // The ad is requested in parallel with the connect; the server lookup below does not wait
        // for it.
        if (showAd && AppPrefs.isSplashEnabled() && AppPrefs.getUserAccountLevel() == 0) {
            AdManager.show(object : AdCallback {
                override fun loaded() {
                    AdManager.show(this)
                }

                override fun loadFailed(error: String) {
                }

                override fun showed() {
                }

                override fun clicked() {}

                override fun closed() {
                }

                override fun loadError() {
                }

                override fun showFailed() {
                }
            })
        }
        this.showConnecting()
        val server: ServerInfo? = ServerHolder.getCurrentServer()
        // Automatic selection: after the optional ping and a fixed 500 ms wait, Pinger's ready
        // callback asks verifyServer for a config. On success it stores the check time, URL and
        // timeout for later speed tests, saves a new type-1 server with the best-choice label and
        // launches. On failure it falls back to the cloud document.
        if (server == null || server.isBest()) {

            if (AppPrefs.isPingEnabled()) {
                if (!VpnDetector.isVpnActive()) {
                    ApiHelper.pingServers()
                }
            }
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    Pinger().start(object : Pinger.Callback {
                        override fun onReady() {
                            ApiHelper.verifyServer(object : ApiHelper.UpdateCallback {
                                override fun onFailure() {
                                    loadServersFromCloud()
                                }

                                override fun onSuccess(serverInfo: ServerConfig) {
                                    lastUpdateTime = serverInfo.checkTime
                                    speedTestUrl = serverInfo.downloadUrl
                                    testTimeout = serverInfo.checkTimeout

                                    val selectedServer = ServerInfo()
                                    selectedServer.setType(1)
                                    selectedServer.setConfig(serverInfo)
                                    selectedServer.setCountryName(getString(R.string.best_choice))

                                    ServerHolder.saveServer(selectedServer)
                                    launchVpn()
                                }
                            })
                        }
                    })
                }
            }, 500L)
            return
        }
        // A chosen server goes through connectWithCallback, which refreshes its config; a failure
        // there also falls back to the cloud document.
        connectWithCallback(object : ConnectCallback {
            override fun onConnected() {
                launchVpn()
            }

            override fun onFailed() {
                loadServersFromCloud()
            }
        })
    }

    fun openServerList() {
        // Last fallback: it reuses the current server's stored profile if there is one. Otherwise
        // it shows a toast, starts the activity from Ex.createIntent with true and resets the
        // screen.
        dismissProgress()

        val server: ServerInfo? = ServerHolder.getCurrentServer()
        if (server == null || TextUtils.isEmpty(server.getProfileData())) {
            ToastUtils.showToastQuietly(hostContext, getString(R.string.no_server_data))
            startActivity(Ex.createIntent(ServerHolder.getAppContext(), true))
            statusText.setText("")
            showReadyUi()
            return
        }
        // The current server is relabeled and retyped, so even a chosen country is saved as best
        // choice before launch.
        server.setCountryName(this@Ha.getString(R.string.best_choice))
        server.setType(1)
        ServerHolder.saveServer(server)

        launchVpn()
    }

    fun loadServersFromCloud() {
        // One read of the servers/mainserver document, with on-disk persistence turned off.
        val instance: FirebaseFirestore = FirebaseFirestore.getInstance()
        val builder: FirebaseFirestoreSettings.Builder = FirebaseFirestoreSettings.Builder()
        builder.setPersistenceEnabled(false)
        val firebaseFirestoreSettings: FirebaseFirestoreSettings = builder.build()
        instance.firestoreSettings = firebaseFirestoreSettings
        val fetch: Task<DocumentSnapshot> = instance.collection("servers").document("mainserver").get()
        fetch.addOnCompleteListener(object : OnCompleteListener<DocumentSnapshot> {
            override fun onComplete(task: Task<DocumentSnapshot>) {
                // A cancelled task completes too; the cancel listener below opens the list then.
                if (task.isCanceled) return
                dismissProgress()
                if (task.isSuccessful) {
                    val result: DocumentSnapshot? = task.result
                    val map: Map<String, Any>? = result?.data
                    // A failed read, a missing document, a missing "info" field or empty config
                    // data all end in openServerList.
                    if (map != null && map.containsKey("info")) {
                        // The "info" value must be a JSON string that parses to ServerConfig. The
                        // server is used only if it carries config data.
                        val serverInfo = ApiHelper.parseObject(map["info"] as String, ServerConfig::class.java) as ServerConfig
                        if (!TextUtils.isEmpty(serverInfo.configData)) {
                            // An existing server keeps its name and type and only gets the new
                            // config; a new one is created as type 1 with the best-choice label.
                            var server: ServerInfo? = ServerHolder.getCurrentServer()
                            if (server == null) {
                                server = ServerInfo()
                                server.setType(1)
                                server.setCountryName(getString(R.string.best_choice))
                            }
                            server.setConfig(serverInfo)
                            ServerHolder.saveServer(server)
                            launchVpn()
                            return
                        }
                    }
                }
                openServerList()
            }
        })
        fetch.addOnCanceledListener(object : OnCanceledListener {
            override fun onCanceled() {
                openServerList()
            }
        })
    }

    fun showConnectingState() {
        showConnecting()
    }

    fun listenControlInfo() {
        try {
            val instance: FirebaseFirestore = FirebaseFirestore.getInstance()
            val builder: FirebaseFirestoreSettings.Builder = FirebaseFirestoreSettings.Builder()

            builder.setPersistenceEnabled(false)
            val firebaseFirestoreSettings: FirebaseFirestoreSettings = builder.build()
            instance.firestoreSettings = firebaseFirestoreSettings
            val documentReference: DocumentReference = instance.collection("main").document("ctrl_info")

            // Listens to main/ctrl_info and, for each snapshot after the skipped first one,
            // rewrites the stored fake-server list, the domain list and the current domain. Errors
            // from setup or from any event are swallowed.
            serverListener = documentReference.addSnapshotListener(object : EventListener<DocumentSnapshot> {
                override fun onEvent(value: DocumentSnapshot?, error: FirebaseFirestoreException?) {
                    if (fetchEnabled) {
                        fetchEnabled = false
                        return
                    }
                    try {
                        if (value != null && value.exists()) {
                            val data: Map<String, Any> = value.data as Map<String, Any>

                            // Both fields are decrypted before any pref is written, so a missing,
                            // non-string or undecryptable field throws into the catch below and
                            // leaves the stored lists unchanged.
                            val realServers: String = AesHmacCipher.decrypt(data["realserver_list0"] as String)
                            val fakeServers: String = AesHmacCipher.decrypt(data["fakeserver_list0"] as String)

                            if (!TextUtils.isEmpty(fakeServers)) {
                                val fakeEntries: Array<String> = fakeServers.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                val list = ArrayList<String>()
                                for (server in fakeEntries) {
                                    if (!TextUtils.isEmpty(server) && server.startsWith("http")) {
                                        list.add(server)
                                    }
                                }

                                AppPrefs.setFakeServerList(list)
                            }
                            // A new list is built for each snapshot, so domains from earlier
                            // snapshots never mix in.
                            serverDomains = ArrayList<String>()
                            if (!TextUtils.isEmpty(realServers)) {
                                val split: Array<String> = realServers.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                for (server in split) {
                                    if (!TextUtils.isEmpty(server)) {
                                        // Putting each domain at a random index from 0 to the
                                        // current size shuffles the list: the first goes at 0, the
                                        // second at 0 or 1, and so on, so every order is equally
                                        // likely.
                                        serverDomains.add(Random().nextInt(serverDomains.size + 1), server)
                                    }
                                }
                            }
                            if (serverDomains.size > 0) {
                                // The first shuffled domain is stored encrypted as the current
                                // domain, together with the full list and the flag; an empty list
                                // leaves the earlier values in place.
                                AppPrefs.setDomain(TripleDesCipher.encrypt(serverDomains[0]))
                                AppPrefs.setDomainList(serverDomains)
                                AppPrefs.setDufFlag(true)
                            }
                        }
                    } catch (e: Exception) {
                    }

                }
            })
        } catch (e: Exception) {
        }
    }

    interface ConnectCallback {
        fun onConnected()

        fun onFailed()
    }

    /**
     * Sends a check report rather than measuring: a new thread sleeps for the ping delay (1000 ms
     * after a ping, else 0) and then calls submitCheck.
     */
    fun startSpeedTest(num: Int, type: String) {
        var delay = 0
        if (AppPrefs.isPingEnabled()) {
            if (!VpnDetector.isVpnActive()) {
                ApiHelper.pingServers()
                delay = 1000
            }
        }

        Thread(SpeedTestRunnable(delay, num, type)).start()
    }

    /**
     * Same ping and delay as above, then Pinger's ready callback asks fetchServer for a config for
     * the current server.
     */
    fun connectWithCallback(listener: ConnectCallback) {
        var delay = 0
        if (AppPrefs.isPingEnabled()) {
            if (!VpnDetector.isVpnActive()) {
                ApiHelper.pingServers()
                delay = 1000
            }
        }
        Handler().postDelayed(object : Runnable {
            override fun run() {
                Pinger().start(object : Pinger.Callback {
                    override fun onReady() {
                        ApiHelper.fetchServer(object : ApiHelper.ServerCallback {
                            // A ServerConfig result means success: the check parameters are
                            // stored, the config goes onto the current server or a new best-choice
                            // one, and the listener is told it is connected.
                            override fun onResult(serverInfo: ServerConfig) {
                                lastUpdateTime = serverInfo.checkTime
                                speedTestUrl = serverInfo.downloadUrl
                                testTimeout = serverInfo.checkTimeout

                                var server: ServerInfo? = ServerHolder.getCurrentServer()
                                if (server == null) {
                                    server = ServerInfo()
                                    server.setType(1)
                                    server.setCountryName(getString(R.string.best_choice))
                                }
                                server.setConfig(serverInfo)
                                ServerHolder.saveServer(server)
                                listener.onConnected()
                            }

                            // The Boolean overload means failure, whatever its value.
                            override fun onResult(success: Boolean) {
                                listener.onFailed()
                            }
                        })
                    }
                })
            }
        }, delay.toLong())
    }

    private fun initVpnService() {
        // The service is started explicitly, so it keeps running after the onPause unbind.
        startService(Intent(this, OpenVPNService::class.java))
    }

    // Sends a check once the delay has passed, off the main thread.
    private inner class SpeedTestRunnable(val delay: Int, val num: Int, val type: String) : Runnable {
        override fun run() {
            SystemClock.sleep(delay.toLong())
            // The number is sent as a decimal string, so 2 becomes "2".
            ApiHelper.submitCheck("" + num, type, null)
        }
    }

    /**
     * Measures download speed on the AsyncTask background thread and reports the rate through
     * startSpeedTest with number 2. Only a socket timeout reports "0"; other errors report
     * nothing, and exceptions while starting are swallowed.
     */
    private inner class SpeedTestTask : AsyncTask<String, Void, String>() {
        override fun doInBackground(vararg params: String): String {
            var testUrl: String = "http://ipv4.ikoula.testdebit.info/1M.iso"
            val tester = SpeedTestSocket()
            try {
                tester.addSpeedTestListener(object : ISpeedTestListener {
                    override fun onCompletion(report: SpeedTestReport) {
                        // The measured report value is truncated to a long (no wrap above 2^31 bit/s)
                        // and passed on as the type string. For example, 12.7 is sent as "12".
                        startSpeedTest(2, report.transferRateBit.toLong().toString())
                    }

                    override fun onError(speedTestError: SpeedTestError, message: String?) {
                        if (speedTestError == SpeedTestError.SOCKET_TIMEOUT) {
                            startSpeedTest(2, "0")
                        }
                    }

                    override fun onProgress(progress: Float, report: SpeedTestReport) {
                    }
                })
                // A URL from the server config replaces the built-in one.
                if (!TextUtils.isEmpty(speedTestUrl)) {
                    testUrl = speedTestUrl
                }

                // testTimeout is in seconds: 5 becomes a fixed 5000 ms download, while 0 or less
                // runs a download with no time limit.
                if (testTimeout < 1) {
                    tester.startDownload(testUrl)
                } else {
                    tester.startFixedDownload(testUrl, testTimeout * 1000)
                }
            } catch (e: Exception) {
            }
            return "type_error"
        }

        override fun onPreExecute() {
        }
    }

    /**
     * Launches only a server with profile data. The extras carry its profile name, profile data
     * and IP to LaunchVPN. Without profile data it shows a toast and returns to the ready look.
     */
    fun launchVpn() {
        val server: ServerInfo? = ServerHolder.getCurrentServer()
        if (server != null && !TextUtils.isEmpty(server.getProfileData())) {
            val intent = Intent(ServerHolder.getAppContext(), LaunchVPN::class.java)
            intent.putExtra("de.blinkt.openvpn.shortcutProfileName", server.getName())
            intent.putExtra("profileData", server.getProfileData())
            intent.putExtra("profileIP", server.getIp())
            intent.action = "android.intent.action.MAIN"
            startActivity(intent)
            return
        }
        ToastUtils.showToastQuietly(hostContext, R.string.no_server_data)
        showReadyUi()
    }

    companion object {
        fun launch(context: Context) {
            // Starts this activity with a plain explicit intent and no extra flags.
            val starter: Intent = Intent(context, Ha::class.java)
            context.startActivity(starter)
        }
    }

    fun initBanner() {
        if (this.bannerInitialized) {
            return
        }
        this.bannerInitialized = true
        // The banner is built only when banners are on at the first call, using the stored banner
        // ID, and is loaded into the banner container.
        if (AppPrefs.isBannerEnabled()) {
            bottomBanner = BannerAd(hostContext, AppPrefs.getConfig().getBanner1Id(), AdSize.LARGE_BANNER)
            bottomBanner.attachTo(findViewById<LinearLayout>(R.id.banner))
            bottomBanner.load()
        }
    }
}
