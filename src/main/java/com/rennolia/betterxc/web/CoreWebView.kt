/*
 * The WebView that every screen of the app uses. setup turns on what the pages need (JavaScript,
 * DOM storage, media playback without a user gesture) and, when the webview_debuggable preference
 * is on, remote debugging. startScrollY keeps the scroll position at which the current touch
 * began, so pull-to-refresh can start only from the top, and allowPullToRefresh lets the host
 * turn pulling off.
 */
package com.rennolia.betterxc.web

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView

import androidx.preference.PreferenceManager

open class CoreWebView(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    var startScrollY = 0
        private set
    var allowPullToRefresh = true

    @SuppressLint("SetJavaScriptEnabled")
    fun setup() {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false

        // Debugging is a process-wide switch, so it stays on for every WebView once set.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        if (sharedPref.getBoolean("webview_debuggable", false)) {
            setWebContentsDebuggingEnabled(true)
        }
    }

    /**
     * Only the scroll position is recorded; the event goes on to the WebView unchanged.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            startScrollY = scrollY
        }

        return super.onTouchEvent(event)
    }
}
