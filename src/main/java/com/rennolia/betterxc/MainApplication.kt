/*
 * Starts the app process. It reads the default shared preferences and initialises the device and
 * web view helpers. It then installs package-manager hooks and, only when the web view
 * optimisation preference is on, a content-provider hook. Any hook failure is shown as a short
 * toast and printed, and startup carries on. Crash tracking and the theme are set up next, and
 * last it records whether one particular hook package is present and enabled.
 */
package com.rennolia.betterxc

import android.app.Application
import android.content.SharedPreferences
import android.widget.Toast
import androidx.preference.PreferenceManager
import com.google.android.material.color.DynamicColors
import com.rennolia.betterxc.hook.Hooker
import com.rennolia.betterxc.util.CrashTracker
import com.rennolia.betterxc.util.DeviceInfo
import com.rennolia.betterxc.util.UiUtil
import com.rennolia.betterxc.util.WebViewUtil

class MainApplication : Application() {
    private lateinit var sharedPref: SharedPreferences
    /**
     * Stays false unless checkShieldHooks finds that package both installed and enabled.
     */
    var showNvidiaHooksWarning = false

    override fun onCreate() {
        super.onCreate()

        sharedPref = PreferenceManager.getDefaultSharedPreferences(baseContext)

        DeviceInfo.init(baseContext)
        WebViewUtil.init(baseContext)

        val webViewOptimized = sharedPref.getBoolean("webview_optimize", false)

        try {
            Hooker.hookPackageManager(baseContext)
        } catch (e: Exception) {
            Toast.makeText(baseContext, e.message, Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }

        if (webViewOptimized) {
            try {
                Hooker.hookInstallContentProviders(baseContext)
            } catch (e: Exception) {
                Toast.makeText(baseContext, e.message, Toast.LENGTH_SHORT).show()
                e.printStackTrace()
            }
        }

        CrashTracker.init(baseContext)
        setupTheme()

        checkShieldHooks()
    }

    private fun setupTheme() {
        val enableMaterial3 = sharedPref.getBoolean("ui_material_you", false)
        if (enableMaterial3) {
            DynamicColors.applyToActivitiesIfAvailable(this)
        }

        val theme = sharedPref.getString("theme", "dark")!!
        UiUtil.setNightMode(theme)
    }

    private fun checkShieldHooks() {
        try {
            // A package that is not installed throws here, and the empty catch leaves the flag
            // false.
            val appInfo = packageManager.getApplicationInfo("com.nvidia.shieldtech.hooks", 0)
            showNvidiaHooksWarning = appInfo.enabled
        } catch (e: Exception) {
        }
    }
}
