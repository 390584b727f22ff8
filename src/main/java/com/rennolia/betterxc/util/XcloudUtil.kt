package com.rennolia.betterxc.util

class XcloudUtil {
    companion object {
        private val PRODUCT_ID_PLAY_REGEX = Regex("""/play/games/([^/]+)/([A-Z0-9]+)""")

        fun getProductInfoFromUrl(url: String): List<String>? {
            // Only matches when the URL starts with the play path
            val match = PRODUCT_ID_PLAY_REGEX.matchAt(url, 0)
            return match?.destructured?.toList()
        }
    }
}
