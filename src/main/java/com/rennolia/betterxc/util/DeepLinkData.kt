/*
 * Holds a parsed deep link's host and path segments for Moshi.
 */
package com.rennolia.betterxc.util

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeepLinkData(val host: DeepLinkHost, val data: List<String> = listOf())
