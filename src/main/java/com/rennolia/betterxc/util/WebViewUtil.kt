/*
 * Answers questions about the WebView provider in use. init keeps the application context, which
 * getCurrentProvider needs to ask the PackageManager for the provider's package, so a provider that
 * is missing throws PackageManager.NameNotFoundException. isSupported tells whether the provider can
 * run the app's document-start userscript, and toString formats a provider as
 * "label version (package)".
 */
package com.rennolia.betterxc.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

class WebViewUtil {
    companion object {
        // Only the application context is kept, so no activity leaks through it.
        @SuppressLint("StaticFieldLeak")
        private lateinit var context: Context

        fun init(context: Context) {
            this.context = context.applicationContext
        }

        /**
         * init must run first. With no WebView package in use, or one the PackageManager doesn't
         * know, this throws PackageManager.NameNotFoundException.
         */
        fun getCurrentProvider(): PackageInfo {
            val webViewPackage = WebViewCompat.getCurrentWebViewPackage(context)
                ?: throw PackageManager.NameNotFoundException("No WebView package in use")

            return context.packageManager.getPackageInfo(webViewPackage.packageName, 0)
        }

        /**
         * MainActivity adds the userscript with WebViewCompat.addDocumentStartJavaScript, so only a
         * WebView with that feature can run the app.
         */
        fun isSupported(): Boolean {
            return WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        }

        /**
         * The same "label version (package)" form that MainActivity.prepareBxFlags builds.
         */
        fun toString(context: Context, packageInfo: PackageInfo): String {
            val label = context.packageManager.getApplicationLabel(packageInfo.applicationInfo!!)
            return "$label ${packageInfo.versionName} (${packageInfo.packageName})"
        }
    }
}
