package com.rennolia.betterxc.util

import android.net.Uri

import androidx.core.net.toUri

class DeepLinkUtil {
    companion object {
        private const val SCHEME = "bxc"

        fun generateUri(host: DeepLinkHost, data: List<String> = listOf()): Uri {
            return "$SCHEME://${host.value}/${data.joinToString("/")}".toUri()
        }

        /**
         * Other schemes and unknown or missing hosts return null; a path of "/" or "" gives data
         * [""].
         */
        fun parse(uri: Uri): DeepLinkData? {
            if (uri.scheme != SCHEME || uri.path == null) {
                return null
            }

            // Path segments after the leading "/" become the data list
            return DeepLinkData(
                host = DeepLinkHost.from(uri.host ?: return null) ?: return null,
                data = uri.path!!.drop(1).split("/")
            )
        }
    }
}
