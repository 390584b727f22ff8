/*
 * Immutable record of one console's type, device name, power state and server id.
 */
package com.rennolia.betterxc.util

class RemoteConsole (
    val consoleType: String,
    val deviceName: String,
    val powerState: RemoteConsolePowerState,
    val serverId: String
)
