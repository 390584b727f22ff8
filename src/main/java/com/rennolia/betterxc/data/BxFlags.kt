/*
 * Holds the device info that is read from a JSON key named DeviceInfo.
 */
package com.rennolia.betterxc.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BxFlags(
    @param:Json(name = "DeviceInfo") val deviceInfo: BxDeviceInfo,
)
