package com.rennolia.betterxc.dialog

/**
 * Downloadable implementations of the WebView
 */
enum class WebViewImplementation {
    GOOGLE,

    THORIUM,

    MULCH,
}
