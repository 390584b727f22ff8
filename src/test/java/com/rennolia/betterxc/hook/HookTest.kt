/*
 * Checks the two hooks behind WebView's developer mode. One is a package manager proxy that
 * reports the developer-mode component as enabled only while webview_optimize is on. The other is
 * the application start that installs a flag-overrides content provider under the WebView
 * package's authority. The first test stacks IPackageManagerProxy on a java.lang.reflect.Proxy
 * base that records what it is asked, so both the rewritten answers and the forwarding can be
 * asserted. The second test sets ActivityThread's current-thread field by reflection for two
 * onCreate calls and puts null back afterwards.
 */
package com.rennolia.betterxc.hook

import android.app.ActivityThread
import android.content.ComponentName
import android.content.ContentProvider
import android.content.pm.IPackageManager
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import android.net.Uri
import android.os.RemoteException
import android.os.UserHandle
import com.rennolia.betterxc.MainApplication
import com.rennolia.betterxc.TestHost
import com.rennolia.betterxc.hook.proxy.IPackageManagerProxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.webkit.WebViewHost
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class HookTest {
    /**
     * Class name of the component whose enabled state the proxy rewrites; it is paired with
     * another package below to show that the package must match too.
     */
    private val developerMode = "org.chromium.android_webview.devui.DeveloperModeState"

    @Test
    fun packageManagerProxyEnablesWebViewDeveloperModeOnlyWhileOptimizedAndForwardsTheRest() {
        TestHost.prepare()
        val forwarded = mutableListOf<Any?>()
        val type = IPackageManager::class.java
        // The base answers only getComponentEnabledSetting, always with disabled, and records the
        // component it was asked about; any other method throws RemoteException.
        val base = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            if (method.name != "getComponentEnabledSetting") throw RemoteException("gone")
            forwarded += args[0]
            COMPONENT_ENABLED_STATE_DISABLED
        }
        // Installed as Hooker.hookPackageManager installs it.
        val pm = Proxy.newProxyInstance(type.classLoader, arrayOf(type), IPackageManagerProxy(TestHost.app, base)) as IPackageManager
        val devUi = ComponentName(WebViewHost.PACKAGE, developerMode)
        // The same class under another package, and another class under the WebView package;
        // neither may be rewritten.
        val others = listOf(ComponentName("com.example.webview", developerMode), ComponentName(WebViewHost.PACKAGE, "a.Other"))

        // Before webview_optimize is set, the base's disabled answer passes through unchanged.
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(devUi, 0))
        TestHost.prefs.edit().putBoolean("webview_optimize", true).commit()
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(devUi, 0))
        for (other in others) assertEquals(COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(other, 0))
        // Four calls were made but only three reach the base: while optimized, the devUi call is
        // answered by the proxy without forwarding.
        assertEquals(listOf(devUi) + others, forwarded)
        // isSafeMode is forwarded too, and the base's RemoteException reaches the caller.
        assertThrows(RemoteException::class.java) { pm.isSafeMode }
    }

    @Test
    fun optimizedStartInstallsTheFlagOverridesProvider() {
        TestHost.prepare()
        val authority = WebViewHost.PACKAGE + ".DeveloperModeContentProvider"
        val thread = RuntimeEnvironment.getActivityThread() as ActivityThread
        // Looks the provider up on the thread for the current user; null means none is installed.
        fun installed() = thread.acquireExistingProvider(TestHost.app, authority, UserHandle.myUserId(), true)
        // On a device the process's main thread is set here; Robolectric leaves it null.
        val current = ActivityThread::class.java.getDeclaredField("sCurrentActivityThread").apply { isAccessible = true }
        current.set(null, thread)
        try {
            (TestHost.app as MainApplication).onCreate()
            assertNull(installed())
            TestHost.prefs.edit().putBoolean("webview_optimize", true).commit()
            (TestHost.app as MainApplication).onCreate()
        } finally {
            // Reset in the finally so later tests keep Robolectric's null value even if onCreate
            // throws.
            current.set(null, null)
        }

        // Gets the in-process provider object behind the interface, so it can be queried directly.
        val provider = ContentProvider.coerceToLocalContentProvider(installed())!!
        provider.query(Uri.parse("content://$authority/flag-overrides"), null, null, null, null)!!.use {
            assertEquals(listOf("flagName", "flagState"), it.columnNames.toList())
            assertTrue(it.count > 0)
            // Every override row has state 1; the flag name is the failure message.
            while (it.moveToNext()) assertEquals(it.getString(0), 1, it.getInt(1))
        }
        // Any path other than flag-overrides answers null.
        assertNull(provider.query(Uri.parse("content://$authority/other"), null, null, null, null))
    }
}
