/*
 * Shared base for the app's screens that controls the system bars and how content meets a display
 * cutout. onCreate hides all bars with swipe-to-reveal, applies the immersive rule and can lock
 * sensor landscape, and focus or configuration changes re-run that rule. Both layouts consult
 * hasDisplayCutout, which is only filled in once the window is attached, so the call made from
 * onCreate always sees it as false.
 */
package com.rennolia.betterxc.activity

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.preference.PreferenceManager

open class BaseActivity : AppCompatActivity() {
    enum class ImmersiveMode { AUTO, ENABLE, DISABLE }

    private var immersiveMode = ImmersiveMode.AUTO
    private var hasDisplayCutout: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        var controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        updateImmersiveMode()

        // Force landscape
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(baseContext)
        val forceLandscape = sharedPrefs.getString("force_landscape_mode", "never")
        // Only the exact value "always" locks the orientation; the default "never" and any other
        // value leave it unchanged.
        if (forceLandscape == "always") {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28+ the decor view's root insets report the cutout. On API 30+ the window
            // metrics are checked too, but only when the first check found none. Below API 28 the
            // flag stays false.
            hasDisplayCutout = window.decorView.rootWindowInsets.displayCutout != null
        }

        if (!hasDisplayCutout && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            hasDisplayCutout = windowManager.currentWindowMetrics.windowInsets.displayCutout != null
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        updateImmersiveMode()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateImmersiveMode()
    }

    private fun disableImmersiveMode() {
        // Content is laid out inside the system bars. When a cutout was detected, the navigation
        // bar stays hidden while the status bar is shown, and on API 28+ the cutout area reverts
        // to the default mode.
        WindowCompat.setDecorFitsSystemWindows(window, true)

        if (hasDisplayCutout) {
            val controller = WindowInsetsControllerCompat(window, window.decorView)
            controller.hide(WindowInsetsCompat.Type.navigationBars())
            controller.show(WindowInsetsCompat.Type.statusBars())
        }

        // Show display cutout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attrs = window.attributes
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            window.attributes = attrs
        }
    }

    private fun enableImmersiveMode() {
        // Content is drawn behind the system bars and, on API 28+, into the short-edge cutout
        // area; the bars are hidden here only when a cutout was detected.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (hasDisplayCutout) {
            val controller = WindowInsetsControllerCompat(window, window.decorView)
            controller.hide(WindowInsetsCompat.Type.systemBars())
        }

        // Hide display cutout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attrs = window.attributes
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = attrs
        }
    }

    /**
     * A non-null force replaces the stored mode for this call and all later ones, while null keeps
     * it. In portrait DISABLE keeps content inside the system bars, while AUTO or ENABLE lay it
     * edge to edge. Every other orientation always takes the edge-to-edge path.
     */
    fun updateImmersiveMode(force: ImmersiveMode?=null) {
        if (force != null) {
            this.immersiveMode = force
        }

        // Landscape is always immersive
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (immersiveMode == ImmersiveMode.DISABLE) {
                disableImmersiveMode()
            } else {
                enableImmersiveMode()
            }
        } else {
            enableImmersiveMode()
        }
    }
}
