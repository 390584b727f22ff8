/*
 * Tests the in-app browser activity and the achievements bottom sheet that the main screen opens.
 * Each test records every controller it builds in opened, and closeAll destroys those still alive
 * afterwards. The web view is always read as the first child of lay_webview, from either the
 * activity's window or the sheet's dialog window. Checks go through the shadow web view's last
 * loaded URL and its back, forward and reload counters, and through the application's queue of
 * started activities.
 */
package com.rennolia.betterxc.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.input.InputManager
import android.view.InputDevice
import android.view.Window
import android.webkit.WebView
import android.widget.FrameLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.rennolia.betterxc.R
import com.rennolia.betterxc.TestHost
import com.rennolia.betterxc.util.DeviceInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ExternalWebPageActivityTest {
    /**
     * The sheet's home target; openTrueAchievementsLink with "123" and "456" is expected to load
     * this URL with "/456" appended.
     */
    private val deeplink = "https://www.trueachievements.com/deeplink/123"
    private val opened = mutableListOf<ActivityController<*>>()

    /** Activities left alive would meet a later test's night-mode change. */
    @After
    fun closeAll() = opened.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }

    /**
     * TestHost.launchMain prepares the host and stores the version and userscript before building,
     * so the main screen starts without a first-start download.
     */
    private fun launchMain() = TestHost.launchMain().also { opened += it }.get()

    /**
     * Serves the browser activity's window and the sheet's dialog window alike, since both hold a
     * lay_webview frame whose first child is the web view.
     */
    private fun webViewIn(window: Window): WebView = window.findViewById<FrameLayout>(R.id.lay_webview).getChildAt(0) as WebView

    /**
     * The most recently shown bottom sheet that is still showing, or null when there is none,
     * which the TV test relies on.
     */
    private fun sheet() = ShadowDialog.getShownDialogs().lastOrNull { it is BottomSheetDialog && it.isShowing }

    @Test
    fun browserLoadsUrlShowsTitleAndAddressAndWalksBackBeforeClosing() {
        // This activity is built directly rather than through launchMain, so the host is prepared
        // here.
        TestHost.prepare()
        val intent = Intent(TestHost.app, ExternalWebPageActivity::class.java).putExtra("url", "https://example.com/a")
        val activity = Robolectric.buildActivity(ExternalWebPageActivity::class.java, intent).setup().also { opened += it }.get()
        val webView = webViewIn(activity.window)
        assertEquals("https://example.com/a", shadowOf(webView).lastLoadedUrl)

        shadowOf(webView).webViewClient.doUpdateVisitedHistory(webView, "https://www.xbox.com/en-US/play#x", false)
        shadowOf(webView).webChromeClient!!.onReceivedTitle(webView, "Play")
        assertEquals("Play", activity.supportActionBar!!.title)
        assertEquals("/play", activity.supportActionBar!!.subtitle)

        // With two history entries the first back press is expected to call goBack and keep the
        // activity, and the second to finish it.
        for (url in listOf("https://example.com/a", "https://example.com/b")) shadowOf(webView).pushEntryToHistory(url)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun achievementsSheetLoadsDeeplinkAndItsActionsDriveTheWebView() {
        val activity = launchMain()
        // On a device without the leanback feature the link opens in a bottom sheet over the main
        // screen.
        activity.openTrueAchievementsLink(true, "123", "456")
        val sheet = sheet()!!
        val webView = webViewIn(sheet.window!!)
        assertEquals("$deeplink/456", shadowOf(webView).lastLoadedUrl)

        val menu = sheet.findViewById<MaterialToolbar>(R.id.toolbar).menu
        // Home loads the bare deeplink, dropping the "/456" part.
        menu.performIdentifierAction(R.id.action_home, 0)
        assertEquals(deeplink, shadowOf(webView).lastLoadedUrl)
        // History entries give the back and forward actions something to act on; each is expected
        // to reach the web view exactly once.
        for (url in listOf("$deeplink/456", deeplink)) shadowOf(webView).pushEntryToHistory(url)
        menu.performIdentifierAction(R.id.action_back, 0)
        assertEquals(1, shadowOf(webView).goBackInvocations)
        menu.performIdentifierAction(R.id.action_forward, 0)
        assertEquals(1, shadowOf(webView).goForwardInvocations)
        menu.performIdentifierAction(R.id.action_refresh, 0)
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // The external action hands the URL last loaded, the deeplink here, to another app as
        // ACTION_VIEW.
        menu.performIdentifierAction(R.id.action_external, 0)
        val view = shadowOf(TestHost.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(deeplink, view.dataString)
    }

    @Test
    fun achievementsOnTvOpenTheBrowserWithoutMouseAndTheSheetWithOne() {
        // DeviceInfo.init is rerun after the feature is set so that the activity treats the device
        // as a TV.
        shadowOf(TestHost.app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        DeviceInfo.init(TestHost.app)
        val activity = launchMain()
        activity.openTrueAchievementsLink(true, "123", "456")
        // On a TV with no mouse no sheet is shown; the separate browser activity is started
        // instead, with the URL in its "url" extra.
        assertNull(sheet())
        val browser = shadowOf(TestHost.app).nextStartedActivity
        assertEquals(ExternalWebPageActivity::class.java.name, browser.component!!.className)
        assertEquals("$deeplink/456", browser.getStringExtra("url"))

        // Once a mouse input device is registered, the same call on the TV opens the sheet
        // instead.
        val mouse = InputDeviceBuilder.newBuilder().setId(7).setName("mouse").setSources(InputDevice.SOURCE_MOUSE).build()
        shadowOf(TestHost.app.getSystemService(InputManager::class.java)).addInputDevice(mouse)
        activity.openTrueAchievementsLink(true, "123", "456")
        assertEquals("$deeplink/456", shadowOf(webViewIn(sheet()!!.window!!)).lastLoadedUrl)
    }
}
