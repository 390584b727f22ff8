/*
 * Launches the main screen from the launcher on a host with no stored version or userscript, so
 * the first start has to fetch the script itself. It waits until the stored version equals
 * TestHost.VERSION and the web view frame exists. Then it checks the page that was loaded, the
 * single script injected into that web view with its origin rule and contents, and the userscript
 * file left on disk.
 */
package com.rennolia.betterxc

import com.rennolia.betterxc.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.webkit.ShadowWebViewCompat

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun firstStartFromLauncherDownloadsScriptThenLoadsPlayWithItInjected() {
        TestHost.prepare()
        val controller = Robolectric.buildActivity(MainActivity::class.java, TestHost.launcher()).setup()

        // The update finishes on its own schedule, so the check is polled through waitFor, which
        // idles the main looper between tries and fails after 600 tries about 25 ms apart.
        TestHost.waitFor("the main screen after the script update") {
            TestHost.prefs.getString("app_version", "") == TestHost.VERSION &&
                controller.get().findViewById<android.view.View>(R.id.lay_webview) != null
        }
        val webView = TestHost.webView(controller.get())
        assertEquals("https://www.xbox.com/en-US/play", shadowOf(webView).lastLoadedUrl)
        // single throws unless exactly one script was registered for this web view, so a second
        // injection fails the test as well.
        val script = ShadowWebViewCompat.scripts.single { it.webView === webView }
        assertEquals(setOf("https://*.xbox.com"), script.allowedOriginRules)
        assertTrue(script.script.contains("window.BX_STUB_SCRIPT = \"v5.10.0\""))
        assertTrue(script.script.contains("\"deviceType\":\"android\""))
        assertTrue(java.io.File(TestHost.app.filesDir, "userscripts/better-xcloud.user.js").exists())
    }
}
