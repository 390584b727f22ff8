/*
 * Power states of a console, each paired with the exact string that stands for it.
 */
package com.rennolia.betterxc.util

enum class RemoteConsolePowerState(val value: String) {
    ON("On"),
    OFF("Off"),
    STANDBY("ConnectedStandby"),
    UNKNOWN("Unknown");

    companion object {
        fun from(value: String): RemoteConsolePowerState? {
            // The match is exact and case-sensitive, so text such as "on" returns null.
            return values().find { it.value == value }
        }
    }
}
