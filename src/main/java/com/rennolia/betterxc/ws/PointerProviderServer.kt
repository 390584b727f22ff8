/*
 * A WebSocket server that only broadcasts: XcloudWebView sends it the pointer events it captures
 * and the changes of its pointer capture, and the page, connected at PORT, reads them as small
 * JSON text messages. Nothing the clients send is used.
 */
package com.rennolia.betterxc.ws

import android.view.MotionEvent
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject
import java.net.InetSocketAddress

class PointerProviderServer(address: InetSocketAddress) : WebSocketServer(address) {
    companion object {
        const val PORT = 9269

        /**
         * Actions that change the button state, so they are sent even when no button is held
         * afterwards.
         */
        private val BUTTON_ACTIONS = setOf(
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_BUTTON_PRESS,
            MotionEvent.ACTION_BUTTON_RELEASE,
        )
    }

    /**
     * Example: {"type":"pointerMove","dx":3,"dy":-1,"buttons":1,"scrollX":0,"scrollY":0}. Returns
     * null for an event without relative movement, buttons or scroll.
     */
    fun motionEventToMessage(event: MotionEvent): String? {
        val dx = event.getAxisValue(MotionEvent.AXIS_RELATIVE_X)
        val dy = event.getAxisValue(MotionEvent.AXIS_RELATIVE_Y)
        val scrollX = event.getAxisValue(MotionEvent.AXIS_HSCROLL)
        val scrollY = event.getAxisValue(MotionEvent.AXIS_VSCROLL)
        val buttons = event.buttonState

        if (dx == 0f && dy == 0f && scrollX == 0f && scrollY == 0f && buttons == 0 && event.actionMasked !in BUTTON_ACTIONS) {
            return null
        }

        return JSONObject()
            .put("type", "pointerMove")
            .put("dx", dx)
            .put("dy", dy)
            .put("buttons", buttons)
            .put("scrollX", scrollX)
            .put("scrollY", scrollY)
            .toString()
    }

    /**
     * Example: {"type":"pointerCapture","hasCapture":true}.
     */
    fun pointerCaptureChangeMessage(hasCapture: Boolean): String {
        return JSONObject()
            .put("type", "pointerCapture")
            .put("hasCapture", hasCapture)
            .toString()
    }

    override fun onOpen(conn: WebSocket?, handshake: ClientHandshake?) {
    }

    override fun onClose(conn: WebSocket?, code: Int, reason: String?, remote: Boolean) {
    }

    override fun onMessage(conn: WebSocket?, message: String?) {
    }

    override fun onError(conn: WebSocket?, ex: Exception?) {
    }

    override fun onStart() {
    }
}
