/*
 * Holds one catalog product's title, store id and images, where the tile image is required and the
 * poster, hero and titled hero images may be null or absent.
 */
package com.rennolia.betterxc.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GamePassCatalogProduct(
    @param:Json(name = "ProductTitle") val productTitle: String,
    @param:Json(name = "StoreId") val storeId: String,
    @param:Json(name = "Image_Tile") val imageTile: GamePassCatalogProductImage,
    @param:Json(name = "Image_Poster") val imagePoster: GamePassCatalogProductImage?,
    @param:Json(name = "Image_Hero") val imageHero: GamePassCatalogProductImage?,
    @param:Json(name = "Image_TitledHero") val imageTitledHero: GamePassCatalogProductImage?,
)
