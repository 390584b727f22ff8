/*
 * Lists deep link hosts with their string forms; from maps a string back to its host or to null.
 */
package com.rennolia.betterxc.util

enum class DeepLinkHost(val value: String) {
    PLAY("play"),
    REMOTE_PLAY("remote-play"),
    DEVICE_CODE("device-code");

    companion object {
        fun from(value: String): DeepLinkHost? {
            for (host in DeepLinkHost.entries) {
                if (host.value == value) {
                    return host
                }
            }

            return null
        }
    }
}
