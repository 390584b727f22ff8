/*
 * Changes the screen brightness of one activity's window, not the system setting, by rewriting the
 * window's layout attributes. Raising and lowering share one path: read the window's override,
 * fall back to the system brightness if there is none, step by the amount and clamp to 0..1.
 * setBrightness writes a value unchecked, and getCurrentBrightness is null without a window.
 */
package com.rennolia.betterxc.shortcut

import android.provider.Settings
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import kotlin.math.max
import kotlin.math.min

class DeviceShortcut {
    companion object {
        private const val DIRECTION_RAISE = 1
        private const val DIRECTION_LOWER = -1

        fun increaseBrightness(activity: AppCompatActivity, amount: Float) {
            adjustBrightness(activity, DIRECTION_RAISE, amount)
        }

        fun decreaseBrightness(activity: AppCompatActivity, amount: Float) {
            adjustBrightness(activity, DIRECTION_LOWER, amount)
        }

        fun getCurrentBrightness(activity: AppCompatActivity): Float? {
            return activity.window?.attributes?.screenBrightness
        }
        
        fun setBrightness(activity: AppCompatActivity, value: Float) {
            val attributes = activity.window?.attributes ?: return
            attributes.screenBrightness = value
            activity.window?.attributes = attributes
        }

        private fun adjustBrightness(activity: AppCompatActivity, direction: Int, amount: Float) {
            val attributes = activity.window?.attributes ?: return
            var currentValue = attributes.screenBrightness

            // -1 means the window follows the system brightness
            if (currentValue == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
                currentValue = Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS).toFloat() / 255f
            }

            // Example: 0.95 raised by 0.1 gives 1.05, which is clamped to 1; 0.05 lowered by 0.1
            // clamps to 0.
            var newValue = currentValue + (direction * amount)
            newValue = min(1f, max(0f, newValue))
            attributes.screenBrightness = newValue
            // Reassigning the attributes is what applies the new value to the window.
            activity.window?.attributes = attributes
        }
    }
}
