/*
 * Detects the device type: init queries package manager features and the build model, and the
 * flags stay false until it runs.
 */
package com.rennolia.betterxc.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

class DeviceInfo {
    companion object {
        var isAndroidTv: Boolean = false
            /**
             * Only init can change these flags.
             */
            private set

        var isFireTv: Boolean = false
            private set

        var isLogitechGCloud: Boolean = false
            private set

        fun init(context: Context) {
            val packageManager = context.packageManager

            isAndroidTv = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
            isFireTv = packageManager.hasSystemFeature("amazon.hardware.fire_tv")
            // Matches only this exact model string.
            isLogitechGCloud = (Build.MODEL == "GR0006")
        }
    }
}
