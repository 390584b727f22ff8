package com.rennolia.betterxc.util

import java.net.HttpURLConnection
import java.net.URL

class NetworkUtil {
    companion object {
        /**
         * Nothing is sent yet: the request goes out when the caller first reads from the
         * connection, e.g. its responseCode.
         */
        fun createConnection(url: String): HttpURLConnection {
            return URL(url).openConnection() as HttpURLConnection
        }
    }
}
