/*
 * The page's bridge: the object MainActivity adds as "AppInterface", read back from the
 * main screen's web view and called on a thread of its own, as the page calls it.
 */
package com.rennolia.betterxc.web

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ShortcutManager
import android.media.AudioManager
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.TextView
import androidx.core.view.allViews
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.rennolia.betterxc.R
import com.rennolia.betterxc.TestHost
import com.rennolia.betterxc.activity.MainActivity
import com.rennolia.betterxc.util.DeepLinkData
import com.rennolia.betterxc.util.DeepLinkHost
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.net.URI
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * MuteShadow replaces Robolectric's audio manager shadow for every test here, so toggleMute can be
 * checked.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebAppInterfaceTest.MuteShadow::class])
class WebAppInterfaceTest {
    /** Robolectric's audio manager ignores ADJUST_TOGGLE_MUTE; a device toggles the mute state. */
    @Implements(AudioManager::class)
    class MuteShadow : ShadowAudioManager() {
        @Implementation
        override fun adjustStreamVolume(streamType: Int, direction: Int, flags: Int) {
            // Only the toggle is rewritten; any other direction keeps Robolectric's handling,
            // which steps the volume by one.
            if (direction == AudioManager.ADJUST_TOGGLE_MUTE) {
                setIsStreamMute(streamType, !isStreamMute(streamType))
            } else {
                super.adjustStreamVolume(streamType, direction, flags)
            }
        }
    }

    /**
     * Set by launch; each test calls launch before it touches activity or bridge.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private lateinit var bridge: WebAppInterface

    private fun launch(intent: Intent = TestHost.launcher()) {
        controller = TestHost.launchMain(intent)
        // The bridge is the object registered on the main web view as AppInterface, read back
        // through the web view's shadow.
        bridge = shadowOf(TestHost.webView(activity)).getJavascriptInterface("AppInterface") as WebAppInterface
    }

    /** Calls the bridge off the main thread, then runs what it posted to the UI thread. */
    private fun <T> page(call: WebAppInterface.() -> T): T {
        // FutureTask carries the result or exception back to the test thread; get blocks until the
        // call returns, and idling afterwards runs what it posted to the main looper.
        val task = FutureTask { bridge.call() }
        Thread(task).start()
        return task.get().also { ShadowLooper.idleMainLooper() }
    }

    /**
     * Every view under this one with the given id, in tree order; the console dialog has one per
     * row.
     */
    private fun View.all(id: Int) = allViews.filter { it.id == id }.toList()

    @Test
    fun playingStateDrivesScreenOrientationButtonsAndRestoresBrightness() {
        launch()
        val buttons = activity.findViewById<View>(R.id.lay_fab_container)
        fun keepsScreenOn() = (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
        fun brightness() = activity.window.attributes.screenBrightness

        // Playing keeps the screen on, locks to sensor landscape and hides the floating buttons.
        page { onStateChanged(true) }
        assertTrue(keepsScreenOn())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertEquals(View.GONE, buttons.visibility)
        // The system brightness is 153 of 255; only the first step keeps the brightness to restore.
        page { increaseBrightness(0.1f) }
        // 153 of 255 is 0.6; adding 0.1 gives 0.7, and taking 0.3 from that gives 0.4.
        assertEquals(0.7f, brightness(), 0.001f)
        page { decreaseBrightness(0.3f) }
        assertEquals(0.4f, brightness(), 0.001f)

        // Stopping undoes all three and sets the window brightness back to
        // BRIGHTNESS_OVERRIDE_NONE, so the system brightness applies again.
        page { onStateChanged(false) }
        assertFalse(keepsScreenOn())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        assertEquals(View.VISIBLE, buttons.visibility)
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness())

        // A dialog shown by the page hides the buttons as well, even when nothing is playing.
        page { setShowingDialog(true) }
        assertEquals(View.GONE, buttons.visibility)
    }

    @Test
    fun achievementsLinkOpensTheBottomSheetOnTheDeeplink() {
        launch()
        // Opens a bottom sheet whose web view loads the deeplink built from the two ids in the
        // order given.
        page { openTrueAchievementsLink(true, "1234", "5678") }

        val sheet = ShadowDialog.getShownDialogs().filterIsInstance<BottomSheetDialog>().single()
        assertTrue(sheet.isShowing)
        val web = sheet.window!!.decorView.allViews.filterIsInstance<WebView>().single()
        assertEquals("https://www.trueachievements.com/deeplink/1234/5678", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun shortcutsForAGamePageAndARemotePlayConsole() {
        launch()
        val shortcuts = activity.getSystemService(ShortcutManager::class.java)
        // A relative play path and a full game page URL name the same id; afterwards exactly one
        // shortcut is pinned.
        page { createShortcut("/play/launch/stand-in-racing/9NSTUB0000A1") }
        page { createShortcut("https://www.xbox.com/en-US/play/games/stand-in-racing/9NSTUB0000A1") }
        // The shortcut is pinned only after work finishes in the background, so the test polls for
        // it.
        TestHost.waitFor("the game shortcut") { shortcuts.pinnedShortcuts.isNotEmpty() }
        val game = shortcuts.pinnedShortcuts.single()
        // The shortcut opens a bxc play deep link with the slug and id; its label is the product
        // title.
        assertEquals("bxc://play/stand-in-racing/9NSTUB0000A1", game.intent!!.dataString)
        assertEquals("Stand-in Racing", game.shortLabel)

        val consoles = """[
            {"consoleType":"XboxSeriesX","deviceName":"Living Room","powerState":"On","serverId":"F4000A1"},
            {"consoleType":"XboxOne","deviceName":"Bedroom","powerState":"ConnectedStandby","serverId":"F4000B2"}]"""
        // Two consoles as JSON plus a resolution; the dialog lists one row per console in array
        // order.
        page { showRemotePlayDialog(consoles, "1080p") }
        val dialog = ShadowDialog.getShownDialogs().single { it.findViewById<View>(R.id.btn_connect) != null }
        val root = dialog.window!!.decorView
        assertEquals(listOf("Living Room", "Bedroom"), root.all(R.id.txt_device_name).map { (it as TextView).text.toString() })

        // Shortcut on the second row: the id is xhome-, the lowercased server id f4000b2 and
        // 1080p, while the deep link keeps F4000B2 as given.
        root.all(R.id.btn_shortcut)[1].performClick()
        val console = shortcuts.pinnedShortcuts.single { it.id.startsWith("xhome-") }
        assertTrue(console.id.startsWith("xhome-f4000b2-1080p-"))
        assertEquals("bxc://remote-play/F4000B2/1080p", console.intent!!.dataString)

        // Connect on the first row stores REMOTE_PLAY deep link data with that server id and
        // resolution, reloads the web view once and closes the dialog.
        root.all(R.id.btn_connect)[0].performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(DeepLinkData(DeepLinkHost.REMOTE_PLAY, listOf("F4000A1", "1080p")), activity.deepLinkData)
        assertEquals(1, shadowOf(TestHost.webView(activity)).reloadInvocations)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun volumeCallsReachTheAudioManager() {
        launch()
        val audio = activity.getSystemService(AudioManager::class.java)
        // Starting at 3, one raise gives 4, two lowers give 2, and the toggle mutes through
        // MuteShadow.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)

        page { increaseVolume() }
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        page { decreaseVolume(); decreaseVolume() }
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        page { toggleMute() }
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun pointerServerSendsTheCaptureChangeToAWebSocketClient() {
        launch()
        val webView = TestHost.webView(activity)
        val messages = LinkedBlockingQueue<String>()
        var client: WebSocketClient? = null
        try {
            // startPointerServer returns the port it listens on; connecting is retried until the
            // server accepts.
            val port = page { startPointerServer() }
            TestHost.waitFor("a connection to port $port") {
                client = object : WebSocketClient(URI("ws://127.0.0.1:$port")) {
                    override fun onOpen(handshake: ServerHandshake?) {}
                    override fun onMessage(message: String) { messages.add(message) }
                    override fun onClose(code: Int, reason: String?, remote: Boolean) {}
                    override fun onError(ex: Exception?) {}
                }
                client!!.connectBlocking(1, TimeUnit.SECONDS)
            }
            TestHost.waitFor("the capture message") {
                // The capture change is sent again on each poll until the client has a message.
                webView.onPointerCaptureChange(true)
                messages.isNotEmpty()
            }
            // The message is JSON whose hasCapture matches the value passed.
            assertTrue(JSONObject(messages.take()).getBoolean("hasCapture"))
        } finally {
            // closeBlocking waits for the close handshake before the activity is torn down.
            client?.closeBlocking()
            // Destroying the web view stops the server and frees the port.
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun deepLinkDataOfTheLaunchIsAnsweredOnce() {
        // Launched from a view intent with a bxc play URI, so the activity has deep link data to
        // hand over.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("bxc://play/stand-in-racing/9NSTUB0000A1")))

        // The answer is JSON with host PLAY and the URI's path segments, in order, as data.
        val json = JSONObject(page { getDeepLinkData() }!!)
        assertEquals("PLAY", json.getString("host"))
        assertEquals("""["stand-in-racing","9NSTUB0000A1"]""", json.getJSONArray("data").toString())
        // A second call gets null, because the data is answered only once.
        assertNull(page { getDeepLinkData() })
    }
}
