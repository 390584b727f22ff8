/*
 * Decides between all-files access and the WRITE_EXTERNAL_STORAGE runtime permission by device
 * type and Android version, then checks or requests the chosen one. Fire TV and other devices
 * switch at Android 11 (R), Android TV only at Android 13 (TIRAMISU). isPermissionGranted and
 * requestPermission both go through useNewStorageApi, so they always agree on which permission is
 * meant.
 */
package com.rennolia.betterxc.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class StorageUtil {
    companion object {
        private fun useNewStorageApi(): Boolean {
            return if (DeviceInfo.isFireTv)
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            else if (DeviceInfo.isAndroidTv)
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            else
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        }

        fun isPermissionGranted(context: Context): Boolean {
            return if (useNewStorageApi())
                Environment.isExternalStorageManager()
            else
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * The all-files path opens a settings screen and returns nothing through activityLauncher,
         * so the grant shows up only when isPermissionGranted is called again.
         */
        fun requestPermission(activity: AppCompatActivity, activityLauncher: ActivityResultLauncher<String>) {
            if (useNewStorageApi()) {
                try {
                    val uri = Uri.parse("package:com.rennolia.betterxc")
                    activity.startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri))
                } catch (ignored: Exception) {
                    // Used when the per-app settings screen cannot be started; it opens the
                    // general all-files access list instead.
                    activity.startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
                }
            } else {
                activityLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
    }
}
