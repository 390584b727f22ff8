/*
 * Caches battery level and charging state in shared static fields, which refreshStatus fills from
 * the sticky battery broadcast and status reads back as a fraction.
 */
package com.rennolia.betterxc.util

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

class BatteryUtil {
    companion object {
        var level: Int = 100
        var charging: Boolean = true

        /**
         * Divides by 100, so a level of 42 gives 0.42.
         */
        val status: BatteryStatus
            get() = BatteryStatus(level / 100.0f, charging)

        fun refreshStatus(context: Context) {
            // Reads the sticky battery broadcast without registering a receiver
            with(context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))!!) {
                this@Companion.level = getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
                charging = getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
            }
        }
    }
}
