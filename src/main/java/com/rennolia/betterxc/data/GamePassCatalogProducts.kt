/*
 * Holds the ids listed under InvalidIds and a map of catalog products under string keys.
 */
package com.rennolia.betterxc.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GamePassCatalogProducts(
    @param:Json(name = "InvalidIds") val invalidIds: List<String>,
    @param:Json(name = "Products") val products: Map<String, GamePassCatalogProduct>,
)
