/*
 * Extends CoreWebView with a switch that can block back navigation, and with a lazily started
 * PointerProviderServer. The server receives captured pointer events and capture changes as
 * broadcast messages. startPointerServer creates the server only once and returns its port.
 * destroy stops the server before the WebView is destroyed. The public flags are state for callers
 * to read and set.
 */
package com.rennolia.betterxc.web

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.rennolia.betterxc.ws.PointerProviderServer
import java.net.InetSocketAddress

class XcloudWebView(context: Context, attrs: AttributeSet? = null) : CoreWebView(context, attrs) {

    private var pointerProviderServer: PointerProviderServer? = null
    var isPlaying = false
    var currentScrollY = 0
    var isShowingDialog = false
    var allowBack = true
    var initialBrightness: Float? = null

    override fun canGoBack(): Boolean {
        // When allowBack is false, back is reported as unavailable whatever the history holds.
        if (!allowBack) {
            return false
        }
        return super.canGoBack()
    }

    override fun onCapturedPointerEvent(event: MotionEvent): Boolean {
        // Events that motionEventToMessage maps to null are dropped without a broadcast.
        pointerProviderServer?.also { server ->
            server.motionEventToMessage(event)?.let { message ->
                server.broadcast(message)
            }
        }
        // Always consumes the captured event, even when no server is running.
        return true
    }

    override fun onPointerCaptureChange(hasCapture: Boolean) {
        pointerProviderServer?.also { server ->
            server.broadcast(
                server.pointerCaptureChangeMessage(hasCapture),
            )
        }
        super.onPointerCaptureChange(hasCapture)
    }

    fun startPointerServer(): Int {
        // Repeated calls reuse the running server and return its port.
        if (pointerProviderServer != null) {
            return pointerProviderServer!!.port
        }

        // The socket is bound to the fixed PointerProviderServer.PORT on all interfaces.
        pointerProviderServer = PointerProviderServer(InetSocketAddress(PointerProviderServer.PORT)).apply {
            // Enable TCP_NODELAY to reduce latency
            isTcpNoDelay = true

            // Allow the address to be reused
            isReuseAddr = true

            // Start the server
            start()
        }

        return pointerProviderServer!!.port
    }

    private fun stopPointerServer() {
        try {
            // Any error while stopping is ignored so the reference is still cleared and destroy
            // can go on.
            pointerProviderServer?.stop()
        } catch (_: Exception) {
        }

        pointerProviderServer = null
    }

    override fun destroy() {
        stopPointerServer()
        pointerProviderServer = null

        super.destroy()
    }
}
