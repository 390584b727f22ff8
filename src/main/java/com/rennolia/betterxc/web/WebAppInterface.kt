/*
 * The page's bridge to the app, added by MainActivity as "AppInterface". Each @JavascriptInterface
 * method hands on to the app's own code: the activity's state and links, shortcuts, the remote-play
 * console list, volume and brightness, the pointer server and deep link data. The page calls these
 * on a background thread, so work on views and activity state is posted to the UI thread; the two
 * methods that answer a value return it directly.
 */
package com.rennolia.betterxc.web

import android.webkit.JavascriptInterface
import android.widget.LinearLayout
import android.widget.ScrollView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rennolia.betterxc.activity.MainActivity
import com.rennolia.betterxc.databinding.ItemRemotePlayConsoleBinding
import com.rennolia.betterxc.shortcut.DeviceShortcut
import com.rennolia.betterxc.shortcut.SoundShortcut
import com.rennolia.betterxc.util.DeepLinkData
import com.rennolia.betterxc.util.DeepLinkDataJsonAdapter
import com.rennolia.betterxc.util.DeepLinkHost
import com.rennolia.betterxc.util.RemotePlayUtil
import com.rennolia.betterxc.util.ShortcutUtil
import com.rennolia.betterxc.util.XcloudUtil
import com.squareup.moshi.Moshi

class WebAppInterface(private val webView: XcloudWebView, private val activity: MainActivity) {
    /**
     * When play stops, a brightness changed while playing is set back and forgotten.
     */
    @JavascriptInterface
    fun onStateChanged(playing: Boolean) {
        activity.runOnUiThread {
            webView.isPlaying = playing
            activity.onStateChanged()

            if (!playing) {
                webView.initialBrightness?.let {
                    DeviceShortcut.setBrightness(activity, it)
                    webView.initialBrightness = null
                }
            }
        }
    }

    @JavascriptInterface
    fun setShowingDialog(showing: Boolean) {
        activity.runOnUiThread {
            webView.isShowingDialog = showing
            activity.updateFabContainerVisibility()
        }
    }

    @JavascriptInterface
    fun openTrueAchievementsLink(override: Boolean, xboxTitleId: String?, titleId: String?) {
        activity.runOnUiThread {
            activity.openTrueAchievementsLink(override, xboxTitleId, titleId)
        }
    }

    /**
     * Only a game page path or address, e.g. "/play/games/name/ABC123", makes a shortcut.
     */
    @JavascriptInterface
    fun createShortcut(path: String) {
        val productInfo = XcloudUtil.getProductInfoFromUrl(path) ?: return
        activity.runOnUiThread {
            ShortcutUtil.createGameShortcut(activity, productInfo)
        }
    }

    /**
     * Lists the consoles in consolesJson, one row each. Connect reloads the page with remote-play
     * deep link data for that console, as the remote log-in button does for the device code.
     */
    @JavascriptInterface
    fun showRemotePlayDialog(consolesJson: String, resolution: String) {
        val consoles = RemotePlayUtil.fromJson(consolesJson)
        activity.runOnUiThread {
            val layout = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
            }

            val dialog = MaterialAlertDialogBuilder(activity)
                .setTitle("Remote Play")
                .setView(ScrollView(activity).apply { addView(layout) })
                .setNegativeButton(android.R.string.cancel, null)
                .create()

            for (console in consoles) {
                val binding = ItemRemotePlayConsoleBinding.inflate(activity.layoutInflater, layout, true)
                binding.txtDeviceName.text = console.deviceName
                binding.chipDeviceType.text = console.consoleType
                binding.txtPowerState.text = console.powerState.value

                binding.btnConnect.setOnClickListener {
                    activity.deepLinkData = DeepLinkData(DeepLinkHost.REMOTE_PLAY, listOf(console.serverId, resolution))
                    dialog.dismiss()
                    webView.reload()
                }

                binding.btnShortcut.setOnClickListener {
                    ShortcutUtil.createConsoleShortcut(activity, console.deviceName, console.serverId, resolution)
                }
            }

            dialog.show()
        }
    }

    @JavascriptInterface
    fun increaseVolume() {
        SoundShortcut.increaseVolume(activity)
    }

    @JavascriptInterface
    fun decreaseVolume() {
        SoundShortcut.decreaseVolume(activity)
    }

    @JavascriptInterface
    fun toggleMute() {
        SoundShortcut.toggleMute(activity)
    }

    @JavascriptInterface
    fun increaseBrightness(amount: Float) {
        activity.runOnUiThread {
            keepInitialBrightness()
            DeviceShortcut.increaseBrightness(activity, amount)
        }
    }

    @JavascriptInterface
    fun decreaseBrightness(amount: Float) {
        activity.runOnUiThread {
            keepInitialBrightness()
            DeviceShortcut.decreaseBrightness(activity, amount)
        }
    }

    /**
     * Only the first change keeps the brightness, so onStateChanged restores the one from before
     * play.
     */
    private fun keepInitialBrightness() {
        if (webView.initialBrightness == null) {
            webView.initialBrightness = DeviceShortcut.getCurrentBrightness(activity)
        }
    }

    @JavascriptInterface
    fun startPointerServer(): Int {
        return webView.startPointerServer()
    }

    @JavascriptInterface
    fun requestPointerCapture() {
        activity.runOnUiThread {
            webView.requestPointerCapture()
        }
    }

    @JavascriptInterface
    fun releasePointerCapture() {
        activity.runOnUiThread {
            webView.releasePointerCapture()
        }
    }

    /**
     * The data is cleared once read, so a reload doesn't act on it twice.
     */
    @JavascriptInterface
    fun getDeepLinkData(): String? {
        val json = activity.deepLinkData?.let {
            DeepLinkDataJsonAdapter(Moshi.Builder().build()).toJson(it)
        }
        activity.deepLinkData = null

        return json
    }
}
