/*
 * Hosts the cloud-gaming site in an XcloudWebView and adapts the activity to what the page is
 * doing. onCreate gates startup (WebView support, script updates), builds BxFlags, then
 * setupWebView creates the WebView, injects the userscript and loads homeUrl. The two inner
 * clients filter navigation, track progress and the current path, and apply zoom once the first
 * scale is known. onStateChanged reacts to the WebView's playing flag by toggling screen-on,
 * orientation, zoom and the settings button. Lifecycle methods check isInitialized because
 * onCreate can return early, before the views and WebView exist.
 */
package com.rennolia.betterxc.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebViewCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.rennolia.betterxc.MainApplication
import com.rennolia.betterxc.R
import com.rennolia.betterxc.data.BxAndroidInfo
import com.rennolia.betterxc.data.BxDeviceInfo
import com.rennolia.betterxc.data.BxFlags
import com.rennolia.betterxc.dialog.WebViewManagerDialog
import com.rennolia.betterxc.receiver.BatteryReceiver
import com.rennolia.betterxc.task.CheckUpdateTask
import com.rennolia.betterxc.task.UpdateScriptTask
import com.rennolia.betterxc.util.BatteryUtil
import com.rennolia.betterxc.util.CrashTracker
import com.rennolia.betterxc.util.DeepLinkData
import com.rennolia.betterxc.util.DeepLinkHost
import com.rennolia.betterxc.util.DeepLinkUtil
import com.rennolia.betterxc.util.DeviceInfo
import com.rennolia.betterxc.util.DialogUtil
import com.rennolia.betterxc.util.InputManagerUtil
import com.rennolia.betterxc.util.StorageUtil
import com.rennolia.betterxc.util.UserscriptUtil
import com.rennolia.betterxc.util.Utils
import com.rennolia.betterxc.util.WebViewUtil
import com.rennolia.betterxc.web.WebAppInterface
import com.rennolia.betterxc.web.WebViewBottomSheet
import com.rennolia.betterxc.web.XcloudWebView
import kotlin.math.max
import kotlin.math.roundToInt

class MainActivity : BaseActivity() {
    /**
     * Zoom from the "web_zoom" preference; 100 means no scaling is applied.
     */
    private var webViewZoomPercent = 100
    /**
     * Set only at the end of a full onCreate, so onResume, onPause and onDestroy skip their work
     * after an early return.
     */
    private var isInitialized = false

    /**
     * Set from the launch intent's data or by the remote log-in button before it reloads homeUrl.
     */
    var deepLinkData: DeepLinkData? = null

    private lateinit var sharedPref: SharedPreferences
    private lateinit var bxFlags: BxFlags

    private lateinit var layHeader: LinearLayout
    private lateinit var layFabContainer: LinearLayout
    private lateinit var fabSettings: FloatingActionButton
    private lateinit var layWebView: FrameLayout
    private lateinit var webView: XcloudWebView
    private lateinit var webAppInterface: WebAppInterface
    private lateinit var progressBar: LinearProgressIndicator
    private lateinit var laySwipeRefresh: SwipeRefreshLayout
    private lateinit var btnRemoteLogIn: MaterialButton
    private lateinit var audioManager: AudioManager

    private lateinit var layStorageAccess: ConstraintLayout
    private lateinit var storageRequestResult: ActivityResultLauncher<String>

    /**
     * Built in setupWebView from the locale preference and reused by the log-in button, the
     * migration redirect and the logout redirect.
     */
    private lateinit var homeUrl: String
    private lateinit var webLocale: String

    /**
     * When true, the hardware back key is routed to page JavaScript as separate down and up
     * events.
     */
    private var remapBackButton: Boolean = false
    /**
     * Page scale times 100, captured on the first onScaleChanged; 0 means it is not known yet.
     */
    private var webViewBaseScale = 0

    private var isPlaying = false

    /**
     * Path of the current page with the host and locale prefix removed, for example "/play" or
     * "/play/launch/...".
     */
    private var webViewUrl = ""

    /**
     * Re-reads webView.isPlaying and applies it. While playing, back navigation and
     * pull-to-refresh are off and the screen stays on. When not playing, zoom comes back.
     */
    fun onStateChanged() {
        // The orientation is only forced when this preference is "playing", its default, and never
        // on Android TV.
        val forceLandscape = sharedPref.getString("force_landscape_mode", "playing")
        isPlaying = webView.isPlaying
        webView.allowBack = !isPlaying
        webView.allowPullToRefresh = !isPlaying

        // While playing, the load bar is hidden and zoom is dropped unless
        // "web_zoom_while_playing" is set.
        if (isPlaying) {
            progressBar.visibility = View.GONE

            if (!sharedPref.getBoolean("web_zoom_while_playing", false)) {
                disableWebViewScaling()
            }

            updateImmersiveMode(ImmersiveMode.DISABLE)

            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            if (!DeviceInfo.isAndroidTv && forceLandscape == "playing") {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        } else {
            enableWebViewScaling()
            updateImmersiveMode(ImmersiveMode.ENABLE)

            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            if (!DeviceInfo.isAndroidTv && forceLandscape == "playing") {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }

        toggleFabVisibility()
    }

    private fun toggleFabVisibility() {
        fabSettings.visibility = View.GONE
        // Shown on "/play" itself or on any path outside "/play/...". For example,
        // "/play/launch/x" hides it.
        if (webViewUrl == "/play" || !webViewUrl.startsWith("/play/")) {
            fabSettings.visibility = View.VISIBLE
        }

        // Disable when Better xCloud is enabled
        if (sharedPref.getBoolean("enable_bx_script", true)) {
            // "enable_bx_script" defaults to true, so the button stays hidden unless that
            // preference is turned off.
            fabSettings.visibility = View.GONE
        }

        // Update FAB container visibility
        updateFabContainerVisibility()
    }

    /**
     * Passing visible forces the state. With null, the container shows only when not playing, no
     * dialog is open and the page is scrolled to the top.
     */
    fun updateFabContainerVisibility(visible: Boolean? = null) {
        val show = visible ?: (!webView.isPlaying && !webView.isShowingDialog && webView.currentScrollY == 0)
        val isShowing = layFabContainer.visibility == View.VISIBLE
        // Returning early when nothing changed stops each scroll event from restarting the
        // fade-in.
        if (show == isShowing) {
            return
        }

        layFabContainer.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            // Alpha is reset to 0 before animating, so every show fades in over 200 ms from fully
            // transparent.
            layFabContainer.alpha = 0f
            layFabContainer.clearAnimation()
            layFabContainer.animate()
                .alpha(1f)
                .setDuration(200)
                .setListener(null)
        } else {
            layFabContainer.clearAnimation()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the audio request code with a granted first result reaches here. Denial or any
        // other code does nothing.
        if (requestCode == REQUEST_CODE_PERMISSION_RECORD_AUDIO && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.restart_required))
                .setMessage(getString(R.string.permission_restart))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok) { dialog, which ->
                    dialog.dismiss()
                    // recreate rebuilds the activity and its WebView so the page can ask for the
                    // microphone again.
                    recreate()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    /**
     * Gathers device, OS and WebView details plus a few preferences into bxFlags, which
     * setupWebView hands to UserscriptUtil.setup. It must run before setupWebView.
     */
    private fun prepareBxFlags() {
        var webViewPackage = ""
        try {
            val packageInfo = WebViewUtil.getCurrentProvider()
            // Formats as "label version (package)". If NameNotFoundException is thrown, the string
            // stays empty.
            webViewPackage = "${packageManager.getApplicationLabel(packageInfo.applicationInfo!!)} ${packageInfo.versionName} (${packageInfo.packageName})"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        val extras = mutableMapOf<String, Any>()

        val forceLandscape = sharedPref.getString("force_landscape_mode", "playing")!!
        extras["force_landscape_mode"] = forceLandscape
        extras["remap_back_button"] = sharedPref.getBoolean("remap_back_button", false)
        extras["webview_optimize"] = sharedPref.getBoolean("webview_optimize", false)

        // ABIs list the 64-bit entries first, then the 32-bit ones.
        val bxAndroidInfo = BxAndroidInfo(
            Build.VERSION.RELEASE,
            Build.VERSION.SDK_INT,
            listOf(*Build.SUPPORTED_64_BIT_ABIS, *Build.SUPPORTED_32_BIT_ABIS),
            Build.BOARD,
            Build.DEVICE,
            Build.MODEL,
            Build.HARDWARE,
            Build.PRODUCT,
            Build.BRAND,
            Build.MANUFACTURER,
            webViewPackage,
            extras
        )

        // The device type string is "android-tv" on TV and "android" elsewhere.
        val deviceType = if (DeviceInfo.isAndroidTv) "android-tv" else "android"
        val device = BxDeviceInfo(deviceType, bxAndroidInfo)
        bxFlags = BxFlags(device)
    }

    /**
     * Startup runs in this order: preferences, refresh rate, then WebView-support and
     * script-version gates that may end onCreate early, then views, the WebView, permissions, the
     * update check and battery observation.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Loaded first because limitRefreshRate and every later step read preferences.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(baseContext)
        limitRefreshRate()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Without a supported WebView, the user must pick another provider. Closing the dialog
        // finishes the activity, or asks for a force close when the provider changed.
        if (!WebViewUtil.isSupported()) {
            CrashTracker.reset(true)
            // lateinit lets the dialog's own callback refer to the dialog being built.
            lateinit var dialog: WebViewManagerDialog
            dialog = WebViewManagerDialog(this) { _ ->
                if (!dialog.changedWebView()) {
                    finish()
                } else {
                    DialogUtil.showForceCloseRequiredDialog(this@MainActivity) {
                        finishAffinity()
                    }
                }
            }

            dialog.setCancelable(false)
            dialog.show()
            // Returns before setContentView, so none of the view fields are set and isInitialized
            // stays false.
            return
        }

        // Check if Nvidia hooks is installed
        showNvidiaHooksWarning()

        setContentView(R.layout.activity_main)

        // Load remap back button preference
        remapBackButton = sharedPref.getBoolean("remap_back_button", false)

        // Prepare BxFlags
        prepareBxFlags()

        // Update scripts when the app version has changed
        val currentVersion = "0.24.3 (40)"
        // A first run stores no version, so the "" default differs from currentVersion and scripts
        // are updated.
        val lastVersion = sharedPref.getString("app_version", "")
        val needUpdateScripts = currentVersion != lastVersion
        // The version is saved only after UpdateScriptTask finishes. The activity then recreates
        // and passes this check with the scripts ready.
        if (needUpdateScripts) {
            UpdateScriptTask.run(this) {
                val editor = sharedPref.edit()
                editor.putString("app_version", currentVersion)
                editor.apply()

                recreate()
            }

            // This early return also leaves isInitialized false until the recreated instance
            // finishes.
            return
        }

        // Settings button
        layFabContainer = findViewById(R.id.lay_fab_container)
        fabSettings = findViewById(R.id.fab_settings)
        // Opens SettingsActivity over this activity.
        fabSettings.setOnClickListener {
            val intent = Intent(baseContext, SettingsActivity::class.java)
            startActivity(intent)
        }

        // Handle deep link
        intent.data?.let { deepLink ->
            deepLinkData = DeepLinkUtil.parse(deepLink)
        }

        // Check video hardware acceleration
        checkHardwareAcceleratedSupport()

        window.statusBarColor = resources.getColor(R.color.action_bar_bg, null)
        title = ""

        // Log in using different account
        btnRemoteLogIn = findViewById(R.id.btn_remote_log_in)
        btnRemoteLogIn.setOnClickListener {
            // Marks the next load as a device-code sign-in, then reloads the home page.
            deepLinkData = DeepLinkData(DeepLinkHost.DEVICE_CODE)
            webView.loadUrl(homeUrl)
        }

        layHeader = findViewById(R.id.lay_header)

        // Prefer minimal post processing if enabled
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // "tv_allm" asks the display for minimal post-processing. It is only available on API
            // 30 and up.
            val allowMpp = sharedPref.getBoolean("tv_allm", false)

            if (allowMpp) {
                window.setPreferMinimalPostProcessing(true)
            }
        }

        // Setup WebView
        layWebView = findViewById(R.id.lay_webview)
        // setupWebView may finish the activity or return without a WebView. The code below still
        // runs in that case.
        setupWebView()

        // Storage access permission
        storageRequestResult = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                // Only a grant hides the banner. A denial leaves it up, and onResume checks again.
                Toast.makeText(baseContext, "Granted", Toast.LENGTH_SHORT).show()
                layStorageAccess.visibility = View.GONE
            }
        }
        layStorageAccess = findViewById(R.id.lay_storage_access)

        // Check for update
        CheckUpdateTask.run(this) {}

        // Low battery indicator
        viewLowBatteryIndicator = findViewById(R.id.view_low_battery_indicator)
        // Needs viewLowBatteryIndicator, so it runs after that view is looked up.
        observeBatteryLevel()

        // From here on the lifecycle methods may touch the views, the WebView and audioManager.
        isInitialized = true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // An intent carrying the "recreate" extra rebuilds the activity. Other new intents are
        // ignored.
        if (intent.getBooleanExtra("recreate", false)) {
            recreate()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Refresh bottom sheet WebView
        resetBottomSheetWebView()
    }

    /**
     * With remapping on, the key-down goes to the page and is consumed, so the system never sees
     * it. Without a WebView (setup returned early), back keeps the system's handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Pressed Android's back button
        if (keyCode == KeyEvent.KEYCODE_BACK && remapBackButton && ::webView.isInitialized) {
            // The empty callback ignores the script result.
            webView.evaluateJavascript("window.backButtonDown()") {}
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && ::webView.isInitialized) {
            if (remapBackButton) {
                webView.evaluateJavascript("window.backButtonUp()") {}
            } else {
                // Without remapping, the page's exposed handler gets the back press instead of the
                // activity.
                webView.evaluateJavascript("window.BX_EXPOSED.backButtonPressed()") {}
            }

            // Consuming the key-up keeps Activity's default back handling, which runs on key-up,
            // from finishing the activity.
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Turns on low-latency audio and, unless the user ignored it, shows the storage-permission
     * banner until access is granted.
     */
    override fun onResume() {
        super.onResume()

        // Skipped when onCreate returned early, because the banner views were never looked up.
        if (!isInitialized) {
            return
        }

        // Enable lower audio output latency
        try {
            // Errors from audio parameters are ignored, since not every device supports this key.
            audioManager.setParameters("set_audio_low_latency=1")
        } catch (_: Exception) {
            // Ignore
        }

        // Check if storage access permission is granted
        if (sharedPref.getBoolean("ignore_storage_permission", false)) {
            // This return also skips the permission check below.
            layStorageAccess.visibility = View.GONE
            return
        }

        // The check runs on every resume, so a permission granted in system settings hides the
        // banner.
        val isGranted = StorageUtil.isPermissionGranted(baseContext)
        if (isGranted) {
            layStorageAccess.visibility = View.GONE
        } else {
            layStorageAccess.visibility = View.VISIBLE

            // The buttons are bound only once. btnGrant being null shows they have not been looked
            // up yet.
            if (btnGrant == null) {
                btnGrant = findViewById<MaterialButton>(R.id.btn_grant).apply {
                    setOnClickListener {
                        StorageUtil.requestPermission(this@MainActivity, storageRequestResult)
                    }
                }
                btnIgnore = findViewById<MaterialButton>(R.id.btn_ignore).apply {
                    setOnClickListener {
                        layStorageAccess.visibility = View.GONE

                        // Ignoring is saved, so later resumes hide the banner at once.
                        val editor = sharedPref.edit()
                        editor.putBoolean("ignore_storage_permission", true)
                        editor.apply()
                    }
                }
            }
        }
    }

    /**
     * Undoes the low-latency audio setting from onResume.
     */
    override fun onPause() {
        super.onPause()

        // Reset audio latency
        if (isInitialized) {
            // Guarded by isInitialized to match onResume, which only sets the parameter after a
            // full onCreate.
            try {
                audioManager.setParameters("set_audio_low_latency=0")
            } catch (_: Exception) {
                // Ignore
            }
        }
    }

    /**
     * Releases the WebView, the bottom-sheet WebView and the battery receiver, but only after a
     * full onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (isInitialized) {
            // The WebView may be missing even after a full onCreate when setupWebView returned
            // early, so it is checked separately.
            if (::webView.isInitialized) {
                webView.destroy()
            }
            layWebView.removeAllViews()

            // Destroy bottom sheet WebView
            resetBottomSheetWebView()

            // Unregistered through baseContext, the same context observeBatteryLevel registered it
            // with.
            batteryReceiver?.let {
                baseContext.unregisterReceiver(it)
            }
        }
    }

    /**
     * Asks for about 60 Hz on phones and tablets when "screen_force_60hz" is on, its default. TVs
     * are left alone.
     */
    private fun limitRefreshRate() {
        if (DeviceInfo.isAndroidTv) {
            return
        }

        val allow60Hz = sharedPref.getBoolean("screen_force_60hz", true)
        if (!allow60Hz) {
            return
        }


        val params = window.attributes
        // Below API 34 a matching display mode is picked by ID. API 34 and up set the preferred
        // refresh rate directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val display = ContextCompat.getDisplayOrDefault(this)
            val mode = display.supportedModes.firstOrNull {
                val rate = it.refreshRate.toInt()
                // Accepts rates from 58 to 62 after truncation, so 59.94 counts as 59 and matches.
                // The first such mode in the list wins.
                return@firstOrNull rate in 58..62
            }

            if (mode != null) {
                params.preferredDisplayModeId = mode.modeId
            }
        } else {
            params.preferredRefreshRate = 60f
        }

        // The changed attributes only take effect once they are assigned back to the window.
        window.attributes = params
    }

    /**
     * Applies the zoom preference relative to the page's own scale. With no zoom it falls back to
     * the default scaling.
     */
    fun enableWebViewScaling() {
        if (webViewZoomPercent != 100) {
            // Example: a base of 275 (scale 2.75) with 120 percent zoom gives 275 * 120 / 100 =
            // 330.
            webView.setInitialScale(webViewBaseScale * webViewZoomPercent / 100)
        } else {
            disableWebViewScaling()
        }
    }

    private fun disableWebViewScaling() {
        // An initial scale of 0 hands scaling back to the WebView default.
        webView.setInitialScale(0)
    }

    /**
     * Created on the first achievements link and reused until resetBottomSheetWebView drops it.
     */
    private var bottomSheetWebView: WebViewBottomSheet? = null
    private var btnGrant: MaterialButton? = null
    private var btnIgnore: MaterialButton? = null

    /**
     * Builds a fresh XcloudWebView, hooks up the clients and the JavaScript bridge, injects the
     * userscript and loads homeUrl. It stops early if no userscript is available or the crash
     * tracker reports crashes.
     */
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun setupWebView() {
        // Get userscript
        val bxScript = UserscriptUtil.setup(this, bxFlags) ?: return

        // Setup SwipeRefreshLayout
        laySwipeRefresh = findViewById(R.id.lay_swipe_refresh)
        // Pull-to-refresh reloads the current page.
        laySwipeRefresh.setOnRefreshListener {
            webView.reload()
        }
        // Returning true means the child can still scroll up, which blocks the pull. It is blocked
        // while refresh is disallowed or when the gesture did not start at the top.
        laySwipeRefresh.setOnChildScrollUpCallback { _, _ ->
            if (!webView.allowPullToRefresh) {
                return@setOnChildScrollUpCallback true
            }

            return@setOnChildScrollUpCallback webView.startScrollY != 0
        }

        // Read before the crash check so the zoom logic below and in onScaleChanged sees the saved
        // value.
        webViewZoomPercent = sharedPref.getInt("web_zoom", 100)
        // The counter rises on each setup and is cleared in onPageStarted. It only grows across
        // setups where no page ever started loading.
        CrashTracker.increase()
        if (CrashTracker.hasCrashes()) {
            val intent = Intent(baseContext, SettingsActivity::class.java)
            startActivity(intent)
            Toast.makeText(baseContext, "Select another WebView implementation to stop the crashes", Toast.LENGTH_LONG).show()
            // Resetting before finishing keeps the next launch from going straight back to
            // settings.
            CrashTracker.reset(true)
            finish()
            return
        }

        // An existing WebView is destroyed and removed before the new one is added.
        if (::webView.isInitialized) {
            webView.destroy()
        }
        layWebView.removeAllViews()

        progressBar = findViewById<LinearProgressIndicator>(R.id.progress_bar)

        // Get web locale
        webLocale = sharedPref.getString("web_locale", "en-US")!!

        webView = XcloudWebView(this).apply {
            setup()
            webViewClient = MyWebViewClient()
            webChromeClient = MyWebChromeClient()

            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false

            // Removes every "AFT" substring from the default user agent.
            settings.userAgentString = settings.userAgentString.replace("AFT", "")

            // Prepare WebAppInterface
            webAppInterface = WebAppInterface(this, this@MainActivity)
            // The page reaches webAppInterface through the name "AppInterface".
            addJavascriptInterface(webAppInterface, "AppInterface")

            // Scroll position feeds updateFabContainerVisibility, which only shows the buttons at
            // scrollY 0.
            setOnScrollChangeListener { _, _, scrollY, _, _ ->
                currentScrollY = scrollY
                updateFabContainerVisibility()
            }
        }
        layWebView.addView(webView)

        // An empty script injects nothing. Otherwise it runs at document start on any https
        // xbox.com subdomain.
        if (bxScript.isNotEmpty()) {
            val userscripts = mapOf<String, Set<String>>(
                bxScript to setOf("https://*.xbox.com")
            )

            for (entry in userscripts) {
                val script = entry.key
                val allowedOriginRules = entry.value

                WebViewCompat.addDocumentStartJavaScript(webView, script, allowedOriginRules)
            }
        }

        homeUrl = "https://www.xbox.com/${webLocale}/play"

        // With zoom on, the WebView stays hidden at a fixed scale until onScaleChanged learns the
        // base scale and shows it.
        if (webViewZoomPercent != 100) {
            webView.visibility = View.GONE
            webView.setInitialScale(100)
        }

        webView.loadUrl(homeUrl)
    }

    /**
     * Shows a toast when no H.264 decoder is found, or when its name starts with "omx.google".
     * Otherwise it returns quietly.
     */
    private fun checkHardwareAcceleratedSupport() {
        val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        val format = MediaFormat()
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC)

        val decoder = codecList.findDecoderForFormat(format)
        // The name is lowercased first, so the prefix check ignores case.
        if (decoder != null && !decoder.lowercase().startsWith("omx.google")) {
            return
        }

        val text = "Your H.264 decoder ($decoder) is not hardware-accelerated.\nIt's recommended to use Better xCloud with Kiwi Browser for better performance."
        val duration = Toast.LENGTH_LONG
        Toast.makeText(baseContext, text, duration).show()
    }

    /**
     * Shows the warning at most once per process, using a flag on the application object.
     */
    private fun showNvidiaHooksWarning() {
        val application = application as MainApplication
        if (!application.showNvidiaHooksWarning) {
            return
        }

        // The flag is cleared before the dialog is shown, so a recreate does not show it again.
        application.showNvidiaHooksWarning = false

        MaterialAlertDialogBuilder(this)
            .setTitle("NVIDIA Shield TV")
            .setMessage("Please disable or uninstall the \"com.nvidia.shieldtech.hooks\" package or you will have problems with the controller.")
            .setPositiveButton(R.string.how_to_fix) { dialog, which ->
                Utils.openUrl(baseContext, "https://better-xcloud.github.io/guide/nvidia-shield-tv/", false)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Builds an achievements link from the title IDs and opens it in the bottom-sheet WebView. TVs
     * with no mouse open it in the external browser instead.
     */
    fun openTrueAchievementsLink(override: Boolean, xboxTitleId: String?, titleId: String?) {
        var url = "https://www.trueachievements.com"

        var homeUrl = url
        // The string "undefined" counts as missing, just like null.
        if (xboxTitleId == null || xboxTitleId == "undefined") {
            homeUrl = url
        } else {
            homeUrl = "${url}/deeplink/${xboxTitleId}"
            if (titleId == null || titleId == "undefined") {
                url = homeUrl
            } else {
                url = "${homeUrl}/${titleId}"
            }
        }

        // Example: xboxTitleId "123" and titleId "456" give homeUrl .../deeplink/123 and url
        // .../deeplink/123/456.
        if (DeviceInfo.isAndroidTv) {
            // Use normal browser when there's no mouse/trackpad
            if (!InputManagerUtil.hasMouseDevice(baseContext)) {
                Utils.openUrl(baseContext, url, false)
                return
            }
        }

        // The sheet is created lazily and kept, so later links reuse the same WebView.
        if (bottomSheetWebView == null) {
            bottomSheetWebView = WebViewBottomSheet(this)
        }

        bottomSheetWebView?.let {
            it.setHomeUrl(homeUrl)
            it.loadUrl(url, override)
        }
    }

    /**
     * Destroys the sheet's WebView. The next link builds a new one, for example after a
     * configuration change.
     */
    fun resetBottomSheetWebView() {
        bottomSheetWebView?.destroy()
        bottomSheetWebView = null
    }

    /**
     * Drives the progress bar, grants page microphone access once Android permission is held, and
     * swallows console messages.
     */
    inner class MyWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            progressBar.setProgressCompat(newProgress, true)
            super.onProgressChanged(view, newProgress)
        }

        /**
         * Only audio capture is handled here. Any other request, or audio without the Android
         * permission yet, goes to the default handler.
         */
        override fun onPermissionRequest(request: PermissionRequest?) {
            var handled = false
            // A null request is treated as asking for no resources.
            for (res in request?.resources ?: arrayOf<String>()) {
                if (res == PermissionRequest.RESOURCE_AUDIO_CAPTURE) {
                    handled = askForPermission(request!!, Manifest.permission.RECORD_AUDIO, REQUEST_CODE_PERMISSION_RECORD_AUDIO)
                }
            }

            // When the runtime permission is still pending, the page's request goes to super.
            // onRequestPermissionsResult then offers a recreate.
            if (!handled) {
                super.onPermissionRequest(request)
            }
        }

        /**
         * Returns true only when the permission is already held. Otherwise it starts the system
         * request and returns false.
         */
        private fun askForPermission(request: PermissionRequest, permission: String, requestCode: Int): Boolean {
            val hasPermission = ContextCompat.checkSelfPermission(applicationContext, permission) == PackageManager.PERMISSION_GRANTED
            if (!hasPermission) {
                ActivityCompat.requestPermissions(this@MainActivity, arrayOf(permission), requestCode)
                return false
            }

            // Grants every resource the page asked for, not just the one checked.
            request.grant(request.resources)
            return true
        }

        override fun onPermissionRequestCanceled(request: PermissionRequest?) {
            super.onPermissionRequestCanceled(request)
        }

        /**
         * Returning true marks every console message as handled, so none are logged.
         */
        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            return true
        }
    }

    /**
     * Keeps navigation on the allowed hosts, tracks the current path and load progress, and
     * applies zoom when the first scale arrives.
     */
    inner class MyWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
            val url = request.url.toString()

            // URLs outside ACCEPTED_URL_REGEX open externally, and the WebView does not load them.
            if (!ACCEPTED_URL_REGEX.containsMatchIn(url)) {
                Utils.openUrl(baseContext, url, false)
                return true
            }

            // Skip migration
            if (url.startsWith("https://play.xbox.com") and !url.contains("/migration/clear")) {
                // Any play.xbox.com page that is not already the migration-clear page is sent
                // there, carrying homeUrl.
                view?.loadUrl("https://play.xbox.com/migration/clear?returnUrl=" + homeUrl)
                return true
            }

            return false
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            // Clears the pull-to-refresh spinner once a load really starts.
            laySwipeRefresh.isRefreshing = false

            progressBar.isIndeterminate = true
            progressBar.visibility = View.VISIBLE

            // Reset crash tracker
            CrashTracker.reset(true)

            // Hide FAB container
            layFabContainer.visibility = View.GONE

            // A null url leaves the playing state alone. Only a known URL outside "/play/launch/"
            // clears it.
            if (url?.contains("/play/launch/") == false) {
                webView.isPlaying = false
                webView.allowPullToRefresh = true
            }
        }

        /**
         * Hides and resets the progress bar. After the sign-out session page it returns to
         * homeUrl.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            progressBar.visibility = View.GONE
            progressBar.setProgressCompat(0, false)

            if (url?.startsWith("https://login.microsoftonline.com/consumers/oauth2/v2.0/logoutsession") == true) {
                webView.loadUrl(homeUrl)
            }
        }

        /**
         * Runs on every history change, including in-page route changes, so the settings button
         * and log-in button follow the page.
         */
        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            super.doUpdateVisitedHistory(view, url, isReload)

            var path = url ?: return
            // Strip the host and locale prefix
            if (path.startsWith("https://www.xbox.com")) {
                path = path.substring(26)
            }

            // The remote log-in button is only shown on the authorize page.
            btnRemoteLogIn.visibility = if (path.contains("/oauth20_authorize.srf")) View.VISIBLE else View.GONE
            webViewUrl = path
            toggleFabVisibility()
        }

        /**
         * Only the first scale change with zoom active sets the base scale. After that, changes go
         * to the default handler.
         */
        override fun onScaleChanged(view: WebView?, oldScale: Float, newScale: Float) {
            // Example: oldScale 2.75 gives a base of 275, and enableWebViewScaling then applies
            // the zoom.
            if (webViewZoomPercent != 100 && webViewBaseScale == 0) {
                webViewBaseScale = (oldScale * 100).toInt()

                enableWebViewScaling()
                webView.visibility = View.VISIBLE
            } else {
                super.onScaleChanged(view, oldScale, newScale)
            }
        }
    }

    /**
     * Holds the permission request code shared by MyWebChromeClient and
     * onRequestPermissionsResult, and the navigation allow-list.
     */
    companion object {
        const val REQUEST_CODE_PERMISSION_RECORD_AUDIO = 1

        private val ACCEPTED_URL_REGEX = Regex(
            """^https?://(?:www\.)?xbox.com/([a-zA-Z]{2}-[a-zA-Z]{2}/)?(play|auth)|^https://login\.microsoftonline\.com/|^https://login\.live\.com/|^https://play\.xbox\.com/"""
        )
    }

    /**
     * Set in observeBatteryLevel and unregistered in onDestroy. It stays null on Android TV.
     */
    private var batteryReceiver: BroadcastReceiver? = null

    /**
     * Looked up in onCreate just before observeBatteryLevel runs.
     */
    private lateinit var viewLowBatteryIndicator: View

    /**
     * Last state shown, so the receiver only redraws when the state flips.
     */
    private var isLowBattery = false

    /**
     * Shows the indicator when not charging and at or below the "low_battery_indicator"
     * percentage. A threshold of 0 turns the indicator off.
     */
    private fun observeBatteryLevel() {
        if (DeviceInfo.isAndroidTv) {
            return
        }

        // A missing or unparsable preference leaves the threshold at 0, and negative values are
        // clamped to 0.
        var threshold = 0
        try {
            threshold = sharedPref.getString("low_battery_indicator", "0")!!.toInt()
            threshold = max(0, threshold)
        } catch (_: Exception) { /* unused */ }

        // The status is refreshed before the first read, so the indicator is right before any
        // broadcast arrives.
        BatteryUtil.refreshStatus(baseContext)
        if (threshold > 0) {
            val batteryStatus = BatteryUtil.status
            // Example: threshold 15 at level 15 while not charging counts as low, but 16 does not.
            isLowBattery = !batteryStatus.charging && (batteryStatus.level * 100).roundToInt() <= threshold
            updateLowBatteryIndicator()
        }

        // The receiver is registered even when the threshold is 0. The callback then does nothing.
        batteryReceiver = BatteryReceiver { percent, isCharging ->
            if (threshold > 0) {
                val newLowBatteryStatus = !isCharging && percent <= threshold
                // Only a change of state updates the view.
                if (newLowBatteryStatus != isLowBattery) {
                    isLowBattery = newLowBatteryStatus
                    updateLowBatteryIndicator()
                }
            }
        }

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current status
        // right away.
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        baseContext.registerReceiver(batteryReceiver, filter)
    }

    /**
     * Mirrors isLowBattery in the indicator view.
     */
    private fun updateLowBatteryIndicator() {
        viewLowBatteryIndicator.visibility = if (isLowBattery) View.VISIBLE else View.GONE
    }
}
