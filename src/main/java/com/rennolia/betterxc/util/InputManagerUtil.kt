/*
 * Looks through the attached input devices for a pointer that can drive a web page: a mouse or a
 * touchpad.
 */
package com.rennolia.betterxc.util

import android.content.Context
import android.hardware.input.InputManager
import android.view.InputDevice

class InputManagerUtil {
    companion object {
        /**
         * supportsSource needs every bit of the source, so a touchscreen, which shares only the
         * pointer class bit with a mouse, doesn't count.
         */
        fun hasMouseDevice(context: Context): Boolean {
            val inputManager = context.getSystemService(Context.INPUT_SERVICE) as InputManager
            for (deviceId in inputManager.inputDeviceIds) {
                // A device can go away between the two calls, which gives null.
                val device = inputManager.getInputDevice(deviceId) ?: continue
                if (device.supportsSource(InputDevice.SOURCE_MOUSE) || device.supportsSource(InputDevice.SOURCE_TOUCHPAD)) {
                    return true
                }
            }

            return false
        }
    }
}
