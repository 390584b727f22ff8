package com.rennolia.betterxc.util

class XcloudUtil {
    companion object {
        private val PRODUCT_ID_PLAY_REGEX = Regex("""/play/games/([^/]+)/([A-Z0-9]+)""")

        fun getProductInfoFromUrl(url: String): List<String>? {
            // The play path may follow a scheme, host or locale
            val match = PRODUCT_ID_PLAY_REGEX.find(url)
            return match?.destructured?.toList()
        }
    }
}
