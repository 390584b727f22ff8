/*
 * Handles battery broadcasts: it stores the level and plugged state in BatteryUtil, then passes
 * both to the callback.
 */
package com.rennolia.betterxc.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import com.rennolia.betterxc.util.BatteryUtil

class BatteryReceiver(private val callback: (level: Int, charging: Boolean) -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra reads as 0; any nonzero EXTRA_PLUGGED value counts as charging.
        BatteryUtil.level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
        BatteryUtil.charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        callback(BatteryUtil.level, BatteryUtil.charging)
    }
}
