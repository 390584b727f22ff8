/*
 * Stands in for the process's IPackageManager (Hooker.hookPackageManager installs it). Every call
 * goes on to the real one, except the question whether the WebView package's developer-mode
 * component is enabled: while the webview_optimize preference is on, that answers enabled, so the
 * WebView in this process reads its flag overrides from DeveloperModeContentProvider.
 */
package com.rennolia.betterxc.hook.proxy

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.preference.PreferenceManager
import com.rennolia.betterxc.util.WebViewUtil
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

class IPackageManagerProxy(private val context: Context, private val base: Any) : InvocationHandler {
    companion object {
        private const val DEVELOPER_MODE_STATE_CLASS = "org.chromium.android_webview.devui.DeveloperModeState"
    }

    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        if (method.name == "getComponentEnabledSetting" && isWebViewDeveloperMode(args!![0])) {
            return PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        }

        try {
            return method.invoke(base, *(args ?: emptyArray()))
        } catch (e: InvocationTargetException) {
            // The caller sees the real manager's own exception, e.g. a RemoteException.
            throw e.targetException
        }
    }

    private fun isWebViewDeveloperMode(component: Any?): Boolean {
        if (component !is ComponentName || component.className != DEVELOPER_MODE_STATE_CLASS) {
            return false
        }

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        if (!sharedPref.getBoolean("webview_optimize", false)) {
            return false
        }

        // Without a WebView package in use, the call goes on to the real manager.
        return try {
            component.packageName == WebViewUtil.getCurrentProvider().packageName
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
