package com.rennolia.betterxc.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The URL is required. Catalogue URLs may be protocol-relative ("//host/path").
 */
@JsonClass(generateAdapter = true)
data class GamePassCatalogProductImage(
    @param:Json(name = "URL") val url: String,
)
