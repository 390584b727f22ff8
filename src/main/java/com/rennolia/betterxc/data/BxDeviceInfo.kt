/*
 * Holds a device type string with nested BxAndroidInfo, mapped to JSON keys of the same names.
 */
package com.rennolia.betterxc.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BxDeviceInfo(
    @Json(name = "deviceType") val deviceType: String,
    @Json(name = "androidInfo") val androidInfo: BxAndroidInfo,
)
