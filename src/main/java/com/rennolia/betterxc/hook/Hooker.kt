/*
 * Three reflective routines each swap a framework object inside the current process.
 * hookPackageManager wraps the process-wide IPackageManager in a dynamic proxy backed by
 * IPackageManagerProxy and installs it in two places, so lookups through ActivityThread and
 * through the context's PackageManager both reach the proxy. hookInstallContentProviders registers
 * DeveloperModeContentProvider at runtime under an authority built from the current WebView
 * provider's package name. hookServiceManagerService wraps the "webviewupdate" binder and stores
 * the wrapper in ServiceManager's cache. Each routine catches every Exception and only prints the
 * stack trace, so its caller never sees a failure.
 */
package com.rennolia.betterxc.hook

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.os.IBinder
import com.rennolia.betterxc.hook.proxy.IPackageManagerProxy
import com.rennolia.betterxc.hook.proxy.IServiceManagerProxy
import com.rennolia.betterxc.util.WebViewUtil
import com.rennolia.betterxc.web.DeveloperModeContentProvider
import java.lang.reflect.Proxy

class Hooker {
    companion object {
        private const val WEBVIEW_UPDATE_SERVICE_NAME = "webviewupdate"
        fun hookPackageManager(context: Context) {
            try {
                val activityThreadClass = Class.forName("android.app.ActivityThread")
                val currentActivityThreadMethod = activityThreadClass.getDeclaredMethod("currentActivityThread")

                val activityThread = currentActivityThreadMethod.invoke(null)
                val sPackageManagerField = activityThreadClass.getDeclaredField("sPackageManager")
                sPackageManagerField.isAccessible = true

                // The real object is read before the field is overwritten, so IPackageManagerProxy
                // gets the original to delegate to; reading it after the set would hand the proxy
                // itself.
                val iPackageManager = sPackageManagerField.get(activityThread) as Any
                val iPackageManagerClass = Class.forName("android.content.pm.IPackageManager")

                val proxyIPackageManager = Proxy.newProxyInstance(
                    iPackageManagerClass.classLoader, arrayOf(iPackageManagerClass),
                    IPackageManagerProxy(context, iPackageManager)
                )

                sPackageManagerField.set(activityThread, proxyIPackageManager)

                // The context's PackageManager keeps its own mPM reference, so replacing only the
                // static field would leave calls made through context.packageManager on the
                // unwrapped object.
                val packageManager = context.packageManager
                val mPMField = packageManager.javaClass.getDeclaredField("mPM")
                mPMField.isAccessible = true
                mPMField[packageManager] = proxyIPackageManager
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * The authority is the WebView provider's package name plus
         * ".DeveloperModeContentProvider"; a provider package "a.b" gives
         * "a.b.DeveloperModeContentProvider".
         */
        fun hookInstallContentProviders(context: Context) {
            try {
                val activityThreadClass = Class.forName("android.app.ActivityThread")
                val sCurrentActivityThreadField = activityThreadClass.getDeclaredField("sCurrentActivityThread")
                sCurrentActivityThreadField.isAccessible = true

                val activityThread = sCurrentActivityThreadField[null]
                val args = arrayOf(context, listOf(
                    createProviderInfo(context, WebViewUtil.getCurrentProvider().packageName + ".DeveloperModeContentProvider")
                ))
                val installContentProviders = activityThreadClass.getDeclaredMethod(
                    "installContentProviders", Context::class.java, List::class.java)
                // installContentProviders is not public, so access must be forced before invoking.
                installContentProviders.isAccessible = true
                // The spread passes the context and the one-element provider list as the method's
                // two parameters.
                installContentProviders.invoke(activityThread, *args)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun createProviderInfo(context: Context, authority: String): ProviderInfo {
            val providerInfo = ProviderInfo()
            providerInfo.name = DeveloperModeContentProvider::class.qualifiedName
            providerInfo.packageName = "com.rennolia.betterxc"
            // getApplicationInfo can throw NameNotFoundException; the only caller runs this inside
            // its try, so that is caught there.
            providerInfo.applicationInfo = context.packageManager.getApplicationInfo(
                context.packageName, PackageManager.GET_META_DATA
            )
            providerInfo.authority = authority
            return providerInfo
        }

        fun hookServiceManagerService() {
            try {
                val serviceManagerClass = Class.forName("android.os.ServiceManager")
                val getServiceMethod = serviceManagerClass.getMethod("getService", String::class.java)
                // If no binder is returned, the cast on the proxy handler argument throws and the
                // catch absorbs it.
                val webViewBinder = getServiceMethod.invoke(null, WEBVIEW_UPDATE_SERVICE_NAME)

                // Proxy
                val binderProxy = Proxy.newProxyInstance(
                    serviceManagerClass.classLoader, arrayOf<Class<*>>(IBinder::class.java),
                    IServiceManagerProxy(webViewBinder as IBinder)
                )

                // Replace the Binder
                val sCacheField = serviceManagerClass.getDeclaredField("sCache")
                sCacheField.isAccessible = true

                @Suppress("UNCHECKED_CAST")
                val sCache = sCacheField.get(null) as MutableMap<String, Any>
                // The proxy goes into ServiceManager's static sCache under the same service name,
                // so a lookup for "webviewupdate" in this process gets the proxy.
                sCache[WEBVIEW_UPDATE_SERVICE_NAME] = binderProxy
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
