/*
 * The main screen's jobs, the low-battery indicator among them: MainApplication's start-up
 * choices, then MainActivity as the launcher, the page (through the clients it sets on its web
 * view), the keys and the system reach it.
 */
package com.rennolia.betterxc.activity

import android.Manifest
import android.animation.LayoutTransition
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Uri
import android.os.BatteryManager
import android.os.Process
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.rennolia.betterxc.R
import com.rennolia.betterxc.TestHost
import com.rennolia.betterxc.util.DeepLinkData
import com.rennolia.betterxc.util.DeepLinkHost
import com.rennolia.betterxc.util.DeviceInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowToast
import stubs.webkit.ShadowWebViewCompat

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = TestHost.app
    private val prefs get() = TestHost.prefs
    /**
     * The play page for the default locale; loaded URLs are compared against it.
     */
    private val home = "https://www.xbox.com/en-US/play"

    /** The main screen with its script in place; setUp runs after the host's parts are ready. */
    private fun launch(intent: Intent = TestHost.launcher(), setUp: () -> Unit = {}): ActivityController<MainActivity> {
        TestHost.prepare()
        // With the version and userscript already stored, the launch skips the first-start
        // download that LaunchTest waits for.
        TestHost.installScript()
        setUp()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun web(a: MainActivity) = shadowOf(TestHost.webView(a))

    /**
     * single throws unless exactly one script was injected into this activity's web view.
     */
    private fun script(a: MainActivity) = ShadowWebViewCompat.scripts.single { it.webView === TestHost.webView(a) }.script

    /**
     * Each call takes one activity off the application's started queue, so an assertion sees only
     * the next start.
     */
    private fun startedClass() = shadowOf(app).nextStartedActivity.component!!.className

    /**
     * Shown dialogs whose message view contains the text; a dialog without a message view is left
     * out by the null-safe chain.
     */
    private fun dialogs(text: String) = ShadowDialog.getShownDialogs()
        .filter { it.findViewById<TextView>(android.R.id.message)?.text?.contains(text) == true }

    /**
     * Sticky, so a receiver registered later still gets the last value; with scale 100 the level
     * reads as a percent, and plugged 0 means running on battery.
     */
    private fun battery(level: Int, plugged: Int = 0) = app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
    )

    @Test
    fun applicationSetsNightModeFromThemePreference() {
        TestHost.prepare()
        // Right after prepare the default night mode is MODE_NIGHT_YES.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        for ((theme, mode) in listOf("light" to AppCompatDelegate.MODE_NIGHT_NO, "system" to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
                "dark" to AppCompatDelegate.MODE_NIGHT_YES)) {
            prefs.edit().putString("theme", theme).commit()
            // Rerunning the application's onCreate reapplies the stored theme; the theme name
            // doubles as the assertion message.
            app.onCreate()
            assertEquals(theme, mode, AppCompatDelegate.getDefaultNightMode())
        }
    }

    @Test
    fun startInjectsFlagsFromSettingsAndLoadsLocaleHome() {
        val a = launch {
            prefs.edit().putString("web_locale", "fr-FR").putString("force_landscape_mode", "never")
                .putBoolean("remap_back_button", true).putBoolean("webview_optimize", true).commit()
        }.get()
        // web_locale replaces the locale segment of the home URL, en-US becoming fr-FR.
        assertEquals("https://www.xbox.com/fr-FR/play", web(a).lastLoadedUrl)
        assertEquals(View.VISIBLE, TestHost.webView(a).visibility)
        val script = script(a)
        assertTrue(script.contains("\"deviceType\":\"android\","))
        assertTrue(script.contains("\"webview\":\"Android System WebView 120.0 (com.google.android.webview)\""))
        // The check spans the whole settings object, so the injected JSON must hold exactly these
        // three keys in this order.
        assertTrue(script.contains("\"settings\":{\"force_landscape_mode\":\"never\",\"remap_back_button\":true,\"webview_optimize\":true}"))
        assertTrue(script.contains("if (true)"))
        // A phone gets a preferred refresh rate of 60; the TV test expects 0.
        assertEquals(60f, a.window.attributes.preferredRefreshRate)
    }

    @Test
    fun navigationKeepsToAllowedHostsAndFollowsSignInPages() {
        val a = launch().get()
        val view = TestHost.webView(a)
        val client = web(a).webViewClient
        // A host outside the allowed ones is overridden: true stops the main web view loading it,
        // the URL goes to ExternalWebPageActivity, and the page stays at home.
        assertTrue(client.shouldOverrideUrlLoading(view, TestHost.request("https://example.com/help")))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(ExternalWebPageActivity::class.java.name, opened.component!!.className)
        assertEquals("https://example.com/help", opened.getStringExtra("url"))
        assertEquals(home, web(a).lastLoadedUrl)
        // Sign-in pages are not overridden, so they load in the main web view.
        assertFalse(client.shouldOverrideUrlLoading(view, TestHost.request("https://login.live.com/oauth20_authorize.srf")))

        val migration = "https://play.xbox.com/migration/clear?returnUrl=$home"
        // A play.xbox.com page is redirected to the migration page with home as returnUrl, and
        // that migration URL is then let through, so the redirect does not repeat.
        assertTrue(client.shouldOverrideUrlLoading(view, TestHost.request("https://play.xbox.com/en-US/play")))
        assertEquals(migration, web(a).lastLoadedUrl)
        assertFalse(client.shouldOverrideUrlLoading(view, TestHost.request(migration)))

        val logIn = a.findViewById<View>(R.id.btn_remote_log_in)
        // Visiting a login.live.com page shows the remote log-in button; a click sets device-code
        // deep link data and loads home, and a later visit to home hides the button again.
        client.doUpdateVisitedHistory(view, "https://login.live.com/oauth20_authorize.srf?client_id=1", false)
        assertEquals(View.VISIBLE, logIn.visibility)
        logIn.performClick()
        assertEquals(DeepLinkData(DeepLinkHost.DEVICE_CODE), a.deepLinkData)
        assertEquals(home, web(a).lastLoadedUrl)
        client.doUpdateVisitedHistory(view, home, false)
        assertEquals(View.GONE, logIn.visibility)

        view.loadUrl("https://login.live.com/logout.srf")
        // A sign-out that finishes on the logoutsession page sends the web view back home.
        client.onPageFinished(view, "https://login.microsoftonline.com/consumers/oauth2/v2.0/logoutsession?x=1")
        assertEquals(home, web(a).lastLoadedUrl)
    }

    @Test
    fun settingsButtonShowsOnPlayOnlyWithoutScriptAndOpensSettings() {
        val a = launch { prefs.edit().putBoolean("enable_bx_script", false).commit() }.get()
        val view = TestHost.webView(a)
        val client = web(a).webViewClient
        val fab = a.findViewById<View>(R.id.fab_settings)
        // The button stays hidden on pages under the play path, such as a game launch page, and
        // shows only on the play page itself.
        client.doUpdateVisitedHistory(view, "$home/launch/fortnite/BT5P2X999VH2", false)
        assertEquals(View.GONE, fab.visibility)
        client.doUpdateVisitedHistory(view, home, false)
        assertEquals(View.VISIBLE, fab.visibility)
        fab.performClick()
        assertEquals(SettingsActivity::class.java.name, startedClass())

        // The script setting is read again on each history update, so turning it back on hides the
        // button without a relaunch.
        prefs.edit().putBoolean("enable_bx_script", true).commit()
        client.doUpdateVisitedHistory(view, home, false)
        assertEquals(View.GONE, fab.visibility)
    }

    @Test
    fun deepLinkLaunchFillsDeepLinkData() {
        val a = launch(Intent(Intent.ACTION_VIEW, Uri.parse("bxc://play/9NSTUB0000A1"))).get()
        assertEquals(DeepLinkData(DeepLinkHost.PLAY, listOf("9NSTUB0000A1")), a.deepLinkData)
        assertEquals(DeepLinkData(DeepLinkHost.PLAY, listOf("")), launch(Intent(Intent.ACTION_VIEW, Uri.parse("bxc://play"))).get().deepLinkData)
        assertNull(launch(Intent(Intent.ACTION_VIEW, Uri.parse("bxc://store/9NSTUB0000A1"))).get().deepLinkData)
    }

    @Test
    fun storageBannerAsksForAllFilesAccessOrIsIgnoredForGood() {
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        fun allFiles(mode: Int) = appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, mode)
        // MODE_DEFAULT for all-files access counts as not granted, so the banner is shown at
        // launch.
        allFiles(AppOpsManager.MODE_DEFAULT)
        val controller = launch()
        val a = controller.get()
        val banner = a.findViewById<View>(R.id.lay_storage_access)
        assertEquals(View.VISIBLE, banner.visibility)

        a.findViewById<View>(R.id.btn_grant).performClick()
        val asked = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.action)
        // The request opens the all-files access page for this app's own package URI.
        assertEquals("package:com.rennolia.betterxc", asked.dataString)
        allFiles(AppOpsManager.MODE_ALLOWED)
        // The grant is checked again on resume, so the banner hides when the user returns from
        // settings.
        controller.pause().resume()
        assertEquals(View.GONE, banner.visibility)

        allFiles(AppOpsManager.MODE_DEFAULT)
        controller.pause().resume()
        assertEquals(View.VISIBLE, banner.visibility)
        // Ignoring stores a flag that keeps the banner hidden on later resumes, even though access
        // is still not granted.
        a.findViewById<View>(R.id.btn_ignore).performClick()
        assertEquals(View.GONE, banner.visibility)
        assertTrue(prefs.getBoolean("ignore_storage_permission", false))
        controller.pause().resume()
        assertEquals(View.GONE, banner.visibility)
    }

    @Test
    fun backKeyGoesToThePageAndNeverFinishes() {
        for (remap in listOf(true, false)) {
            val a = launch { prefs.edit().putBoolean("remap_back_button", remap).commit() }.get()
            a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            // With remapping, key down and key up reach the page as backButtonDown and
            // backButtonUp; without it, key down runs nothing and key up calls backButtonPressed.
            // In both cases the activity stays open.
            assertEquals(if (remap) "window.backButtonDown()" else null, web(a).lastEvaluatedJavascript)
            a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            assertEquals(if (remap) "window.backButtonUp()" else "window.BX_EXPOSED.backButtonPressed()", web(a).lastEvaluatedJavascript)
            assertFalse(a.isFinishing)
        }
    }

    @Test
    fun zoomHidesWebViewUntilFirstScaleChange() {
        // A stored zoom of 120 keeps the web view hidden at launch.
        val a = launch { prefs.edit().putInt("web_zoom", 120).commit() }.get()
        val view = TestHost.webView(a)
        assertEquals(View.GONE, view.visibility)
        // The first scale change from the page shows the web view again, whatever the scale.
        web(a).webViewClient.onScaleChanged(view, 2.75f, 2.75f)
        assertEquals(View.VISIBLE, view.visibility)
    }

    @Test
    fun fiveSetupsWithoutPageStartSendUserToSettings() {
        val first = launch().get()
        // Each launch adds one to "crashes", and a started page resets it to 0. Traced: launches
        // two to five raise it from 1 to 4, and the fifth finds it at 5, finishes, opens Settings
        // and resets it to 0.
        assertEquals(1, prefs.getInt("crashes", 0))
        web(first).webViewClient.onPageStarted(TestHost.webView(first), home, null)
        assertEquals(0, prefs.getInt("crashes", -1))

        repeat(4) { assertFalse(launch().get().isFinishing) }
        val a = launch().get()
        assertTrue(a.isFinishing)
        assertEquals(SettingsActivity::class.java.name, startedClass())
        assertEquals(0, prefs.getInt("crashes", -1))
    }

    @Test
    fun pageMicrophoneRequestIsGrantedWithPermissionOrAsksForIt() {
        // Records what the chrome client grants, so the test can tell a grant from a request left
        // pending.
        class AudioRequest : PermissionRequest() {
            var granted: Array<String>? = null
            override fun getOrigin() = Uri.parse("https://www.xbox.com/")
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() {}
        }
        val a = launch().get()
        val chrome = web(a).webChromeClient
        val asking = AudioRequest()
        // Without RECORD_AUDIO the page's request is left ungranted and the activity asks the user
        // for the permission.
        chrome.onPermissionRequest(asking)
        assertNull(asking.granted)
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), shadowOf(a).lastRequestedPermission.requestedPermissions)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val held = AudioRequest()
        chrome.onPermissionRequest(held)
        // Once RECORD_AUDIO is held, a new request is granted at once with the audio capture
        // resource.
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), held.granted)

        // A granted result for the record-audio request code shows exactly one dialog asking for a
        // restart.
        a.onRequestPermissionsResult(MainActivity.REQUEST_CODE_PERMISSION_RECORD_AUDIO, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(1, dialogs(a.getString(R.string.permission_restart)).size)
    }

    @Test
    fun tvGetsItsDeviceTypeAndNoForced60Hz() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        DeviceInfo.init(app)
        // The finally block clears the feature and reruns DeviceInfo.init, so later tests see a
        // phone again.
        try {
            val a = launch().get()
            assertEquals(0f, a.window.attributes.preferredRefreshRate)
            assertTrue(script(a).contains("\"deviceType\":\"android-tv\""))
        } finally {
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, false)
            DeviceInfo.init(app)
        }
    }

    @Test
    fun nvidiaHooksWarningShowsOnceWhenThatPackageIsEnabled() {
        val hooks = "com.nvidia.shieldtech.hooks"
        shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply {
            packageName = hooks
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = hooks; enabled = true }
        })
        // The package's enabled state is set before app.onCreate, which the test reruns for each
        // case; while the package is disabled no warning is shown.
        app.packageManager.setApplicationEnabledSetting(hooks, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0)
        app.onCreate()
        launch()
        assertEquals(0, dialogs(hooks).size)

        app.packageManager.setApplicationEnabledSetting(hooks, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0)
        app.onCreate()
        launch()
        // With the package enabled, two launches still give a single warning dialog.
        launch()
        assertEquals(1, dialogs(hooks).size)
    }

    @Test
    fun h264CheckToastsUnlessHardwareDecoderFound() {
        fun decoder(name: String) {
            // Resets the codec list so that it holds exactly one AVC decoder with the given name.
            ShadowMediaCodecList.reset()
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                    .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
            ).build())
        }
        launch()
        // With no codec at all the toast names the decoder as null.
        assertEquals("Your H.264 decoder (null) ", ShadowToast.getTextOfLatestToast().substringBefore("is not"))

        // A decoder named OMX.google.h264.decoder still leads to the toast.
        decoder("OMX.google.h264.decoder")
        launch()
        assertEquals("Your H.264 decoder (OMX.google.h264.decoder) ", ShadowToast.getTextOfLatestToast().substringBefore("is not"))

        decoder("OMX.qcom.video.decoder.avc")
        // Toasts are reset first, so that the count covers only this launch with the qcom decoder,
        // which shows none.
        ShadowToast.reset()
        launch()
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun forcedLandscapeLocksEveryScreenOrMainOnlyWhilePlaying() {
        val landscape = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        val unspecified = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().requestedOrientation
        // "always" locks both the main screen and the settings screen to sensor landscape.
        assertEquals(landscape, launch { prefs.edit().putString("force_landscape_mode", "always").commit() }.get().requestedOrientation)
        assertEquals(landscape, settings())

        // "playing" leaves the settings screen free and locks the main screen only while the web
        // view is playing, re-evaluated on each onStateChanged.
        val a = launch { prefs.edit().putString("force_landscape_mode", "playing").commit() }.get()
        assertEquals(unspecified, a.requestedOrientation)
        assertEquals(unspecified, settings())
        val view = TestHost.webView(a)
        view.isPlaying = true
        a.onStateChanged()
        assertEquals(landscape, a.requestedOrientation)
        view.isPlaying = false
        a.onStateChanged()
        assertEquals(unspecified, a.requestedOrientation)

        // The preference is read again on each onStateChanged, so with "never" playing no longer
        // locks the screen.
        prefs.edit().putString("force_landscape_mode", "never").commit()
        view.isPlaying = true
        a.onStateChanged()
        assertEquals(unspecified, a.requestedOrientation)
    }

    @Test
    fun portraitPlayKeepsContentInsideTheBarsAndBrowsingGoesEdgeToEdge() {
        // Playing in portrait keeps content clear of the display cutout, while browsing extends
        // into the short edges.
        val a = launch { prefs.edit().putString("force_landscape_mode", "never").commit() }.get()
        assertEquals(Configuration.ORIENTATION_PORTRAIT, a.resources.configuration.orientation)
        TestHost.webView(a).isPlaying = true
        a.onStateChanged()
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT, a.window.attributes.layoutInDisplayCutoutMode)
        TestHost.webView(a).isPlaying = false
        a.onStateChanged()
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, a.window.attributes.layoutInDisplayCutoutMode)
    }

    /**
     * Launches at that battery level and records each visibility the low-battery indicator takes
     * while starting: Robolectric hands the sticky broadcast to a new receiver at once, whose
     * callback would hide a wrong first show before any check after the launch.
     */
    private fun launchRecordingIndicator(level: Int): Pair<MainActivity, List<Int>> {
        // LayoutTransition calls showChild when a child becomes visible and hideChild with its new
        // visibility, so every change of the indicator is recorded in seen.
        val seen = mutableListOf<Int>()
        val recorder = object : LayoutTransition() {
            override fun showChild(parent: ViewGroup, child: View, oldVisibility: Int) {
                if (child.id == R.id.view_low_battery_indicator) seen += View.VISIBLE
            }
            override fun hideChild(parent: ViewGroup, child: View, newVisibility: Int) {
                if (child.id == R.id.view_low_battery_indicator) seen += newVisibility
            }
        }
        // Runs the callback on each child added to the parent, letting the recorder be installed
        // the moment the layout is inflated.
        fun onAdded(parent: View, added: (View) -> Unit) = (parent as ViewGroup).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) = added(child)
            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        TestHost.prepare()
        TestHost.installScript()
        battery(level)
        // The controller is only built here, not set up, so the listeners are in place before
        // onCreate inflates the layout.
        val controller = Robolectric.buildActivity(MainActivity::class.java, TestHost.launcher())
        // The layout goes into AppCompat's content frame, which goes into the window's.
        onAdded(controller.get().window.decorView.findViewById(android.R.id.content)) { frame ->
            onAdded(frame.findViewById(android.R.id.content)) { it.findViewById<ViewGroup>(R.id.lay_header).layoutTransition = recorder }
        }
        return controller.setup().get() to seen
    }

    @Test
    fun lowBatteryIndicatorFollowsThresholdAtStartAndOnBroadcasts() {
        prefs.edit().putString("low_battery_indicator", "15").commit()
        val (a, seen) = launchRecordingIndicator(50)
        // At 50 percent, above the threshold of 15, the indicator never changes, not even briefly
        // while starting.
        assertEquals(listOf<Int>(), seen)
        val indicator = a.findViewById<View>(R.id.view_low_battery_indicator)
        assertEquals(View.GONE, indicator.visibility)
        battery(10)
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, indicator.visibility)
        // Charging hides the indicator even while the level stays below the threshold.
        battery(10, BatteryManager.BATTERY_PLUGGED_USB)
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, indicator.visibility)

        // Starting at 10 percent gives a single change, to visible, with no hide afterwards.
        assertEquals(listOf(View.VISIBLE), launchRecordingIndicator(10).second)
    }
}
