/*
 * A WebView that reports no back history until a caller sets allowBack, so code that checks
 * canGoBack sees false by default.
 */
package com.rennolia.betterxc.custom_view

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class XcloudWebView: WebView {
    var allowBack: Boolean = false
    var isPlaying: Boolean = false

    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)

    override fun canGoBack(): Boolean {
        // Back navigation is blocked unless it has been allowed
        if (!allowBack) {
            return false
        }

        // Once allowed, the ordinary WebView history decides, so this can still return false when
        // there is no page to go back to.
        return super.canGoBack()
    }
}
