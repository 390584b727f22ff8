/*
 * Answers the WebView's request for developer-mode flag overrides. Hooker.hookInstallContentProviders
 * installs it under "<WebView package>.DeveloperModeContentProvider", and IPackageManagerProxy makes
 * the WebView believe developer mode is on, so the WebView in this process queries /flag-overrides
 * and turns on the flags listed here. Nothing else is stored or changed.
 */
package com.rennolia.betterxc.web

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

class DeveloperModeContentProvider : ContentProvider() {
    companion object {
        private const val FLAG_OVERRIDES_PATH = "/flag-overrides"

        /**
         * Flags that keep drawing and video on the GPU, which cuts the per-frame work and latency of
         * a game stream.
         */
        private val FLAGS = arrayOf(
            // Use the GPU even on devices the built-in list marks as unsupported.
            "ignore-gpu-blocklist",
            // Rasterize page content on the GPU instead of the CPU.
            "enable-gpu-rasterization",
            // Rasterize straight into GPU memory, skipping a copy.
            "enable-zero-copy",
            // Hand frames to the system compositor through SurfaceControl.
            "WebViewSurfaceControl",
        )

        /**
         * 1 turns a flag on.
         */
        private const val FLAG_STATE_ON = 1
    }

    override fun onCreate(): Boolean {
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        if (uri.path != FLAG_OVERRIDES_PATH) {
            return null
        }

        val cursor = MatrixCursor(arrayOf("flagName", "flagState"))
        for (flag in FLAGS) {
            cursor.addRow(arrayOf<Any>(flag, FLAG_STATE_ON))
        }

        return cursor
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }
}
