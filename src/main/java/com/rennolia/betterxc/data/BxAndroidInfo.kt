/*
 * A Moshi data class for device and app info. The codegen adapter maps each JSON key to the
 * property of the same name. settings is a Map<String, Any>, so its values can be of mixed types.
 */
package com.rennolia.betterxc.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BxAndroidInfo(
    @Json(name = "osVersion") val osVersion: String,
    @Json(name = "sdk") val sdk: Int,
    @Json(name = "abis") val abis: List<String>,
    @Json(name = "board") val board: String,
    @Json(name = "device") val device: String,
    @Json(name = "model") val model: String,
    @Json(name = "hardware") val hardware: String,
    @Json(name = "product") val product: String,
    @Json(name = "brand") val brand: String,
    @Json(name = "manufacturer") val manufacturer: String,
    @Json(name = "webview") val webview: String,
    @Json(name = "settings") val settings: Map<String, Any>,
)
