/*
 * Shared test set-up: the host's parts (AppStart.prepareHost), the main screen launched from the
 * launcher intent with its script already in place, and a bounded wait that idles the main looper.
 */
package com.rennolia.betterxc

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.webkit.WebResourceRequest
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import com.rennolia.betterxc.activity.MainActivity
import com.rennolia.betterxc.web.XcloudWebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import stubs.start.AppStart
import java.io.File

object TestHost {
    const val VERSION = "0.24.3 (40)"

    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Robolectric keeps AppCompat's static list of activity delegates across tests, so activities
     * that earlier tests left open would take this test's night-mode changes too; they are dropped.
     */
    fun prepare() {
        AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").run {
            isAccessible = true
            (get(null) as MutableCollection<*>).clear()
        }
        AppStart.prepareHost(app)
    }

    fun launcher(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /** Stores this version and a main userscript, as a finished first start leaves them. */
    fun installScript(script: String = "main();\n/* ADDITIONAL CODE */\n") {
        prefs.edit().putString("app_version", VERSION).commit()
        File(app.filesDir, "userscripts").apply { mkdirs() }.resolve("better-xcloud.user.js").writeText(script)
    }

    fun launchMain(intent: Intent = launcher()): ActivityController<MainActivity> {
        prepare()
        installScript()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    fun webView(activity: Activity): XcloudWebView =
        activity.findViewById<FrameLayout>(R.id.lay_webview).getChildAt(0) as XcloudWebView

    /** A tap on a link, as the web view hands it to its client. */
    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(600) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out waiting for $what")
    }
}
