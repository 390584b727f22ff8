/*
 * Turns JSON array text into RemoteConsole objects, one per element, kept in array order. Each
 * element's fields are read by key, and its power-state string is mapped through
 * RemoteConsolePowerState.from.
 */
package com.rennolia.betterxc.util

import org.json.JSONArray
import org.json.JSONObject

class RemotePlayUtil {
    companion object {
        fun fromJson(json: String): List<RemoteConsole> {
            val consoles: MutableList<RemoteConsole> = ArrayList()
            val jsonArray = JSONArray(json)
            for (i in 0 until jsonArray.length()) {
                // The cast throws if an element is not a JSON object, and getString throws if a
                // key is missing.
                val jsonObject = jsonArray.get(i) as JSONObject
                val consoleType = jsonObject.getString("consoleType")
                val deviceName = jsonObject.getString("deviceName")
                val powerStateStr = jsonObject.getString("powerState")
                // The non-null assertion throws on an unrecognized power-state string, so one such
                // element makes the whole parse fail.
                val powerState = RemoteConsolePowerState.from(powerStateStr)!!
                val serverId = jsonObject.getString("serverId")

                consoles.add(RemoteConsole(consoleType, deviceName, powerState, serverId))
            }

            return consoles
        }
    }
}
