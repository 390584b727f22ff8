/*
 * Shows a dialog asking the user to force close the app; its OK button tries to open the app info
 * screen, and the optional onDismiss listener runs when the dialog closes.
 */
package com.rennolia.betterxc.util

import android.content.Context
import android.content.DialogInterface

import com.google.android.material.dialog.MaterialAlertDialogBuilder

class DialogUtil {
    companion object {
        fun showForceCloseRequiredDialog(context: Context, onDismiss: DialogInterface.OnDismissListener? = null) {
            MaterialAlertDialogBuilder(context)
                .setTitle("Restart required")
                .setMessage("Please close the app completely (force close) and open it again to apply the changes.")
                .setPositiveButton(android.R.string.ok, { _, _ ->
                    try {
                        // Any exception from opening app info is ignored, so the dialog just
                        // closes.
                        Utils.openAppInfo(context)
                    } catch (_: Exception) {}
                })
                .setOnDismissListener(onDismiss)
                .show()
        }
    }
}
