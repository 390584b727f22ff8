/*
 * Converts GamePassCatalogProduct to and from a JSON object with six keys, of which the first
 * three are required and the three extra images are optional. Strings go through Moshi's String
 * adapter, and every image goes through the adapter looked up for GamePassCatalogProductImage,
 * which is held twice, under a non-null and a nullable Kotlin type. Reading fills six locals in
 * whatever order the keys arrive and then checks the required ones, while writing emits all six
 * keys in declaration order.
 */
package com.rennolia.betterxc.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class GamePassCatalogProductJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GamePassCatalogProduct>() {
    /**
     * Each name's position here must match the branch numbers in fromJson: 0 is ProductTitle, 1 is
     * StoreId, 2 is Image_Tile, and 3 to 5 are the optional images.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ProductTitle", "StoreId", "Image_Tile", "Image_Poster", "Image_Hero", "Image_TitledHero")

    /**
     * Both ProductTitle and StoreId use this adapter, since both are plain strings.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "productTitle",
    )
    private val gamePassCatalogProductImageAdapter: JsonAdapter<GamePassCatalogProductImage> = moshi.adapter(
        GamePassCatalogProductImage::class.java,
        emptySet(),
        "imageTile",
    )
    /**
     * This is the same lookup as the adapter above and only its declared type differs, so a JSON
     * null read through it is kept rather than rejected.
     */
    private val nullableGamePassCatalogProductImageAdapter: JsonAdapter<GamePassCatalogProductImage?> = moshi.adapter(
        GamePassCatalogProductImage::class.java,
        emptySet(),
        "imagePoster",
    )

    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("GamePassCatalogProduct").append(')')
    }

    override fun fromJson(reader: JsonReader): GamePassCatalogProduct {
        var productTitle: String? = null
        var storeId: String? = null
        var imageTile: GamePassCatalogProductImage? = null
        var imagePoster: GamePassCatalogProductImage? = null
        var imageHero: GamePassCatalogProductImage? = null
        var imageTitledHero: GamePassCatalogProductImage? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    productTitle = stringAdapter.fromJson(reader)
                    if (productTitle == null) {
                        throw Util.unexpectedNull("productTitle", "ProductTitle", reader)
                    }
                }

                1 -> {
                    storeId = stringAdapter.fromJson(reader)
                    if (storeId == null) {
                        throw Util.unexpectedNull("storeId", "StoreId", reader)
                    }
                }

                2 -> {
                    imageTile = gamePassCatalogProductImageAdapter.fromJson(reader)
                    if (imageTile == null) {
                        throw Util.unexpectedNull("imageTile", "Image_Tile", reader)
                    }
                }
                // An optional image given as JSON null and one left out both end up as null, so
                // the resulting object cannot tell the two cases apart.
                3 -> imagePoster = nullableGamePassCatalogProductImageAdapter.fromJson(reader)
                4 -> imageHero = nullableGamePassCatalogProductImageAdapter.fromJson(reader)
                5 -> imageTitledHero = nullableGamePassCatalogProductImageAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // The required keys are checked in this order after the object closes, so when several are
        // absent the error names ProductTitle first.
        if (productTitle == null) {
            throw Util.missingProperty("productTitle", "ProductTitle", reader)
        }

        if (storeId == null) {
            throw Util.missingProperty("storeId", "StoreId", reader)
        }

        if (imageTile == null) {
            throw Util.missingProperty("imageTile", "Image_Tile", reader)
        }

        return GamePassCatalogProduct(
            productTitle = productTitle,
            storeId = storeId,
            imageTile = imageTile,
            imagePoster = imagePoster,
            imageHero = imageHero,
            imageTitledHero = imageTitledHero,
        )
    }

    override fun toJson(writer: JsonWriter, value: GamePassCatalogProduct?) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }

        writer.beginObject()
        writer.name("ProductTitle")
        stringAdapter.toJson(writer, value.productTitle)

        writer.name("StoreId")
        stringAdapter.toJson(writer, value.storeId)

        writer.name("Image_Tile")
        gamePassCatalogProductImageAdapter.toJson(writer, value.imageTile)

        // Whether a null image appears as a key with a null value or is dropped depends on the
        // writer's serializeNulls setting, since the name is only written once a value follows.
        writer.name("Image_Poster")
        nullableGamePassCatalogProductImageAdapter.toJson(writer, value.imagePoster)

        writer.name("Image_Hero")
        nullableGamePassCatalogProductImageAdapter.toJson(writer, value.imageHero)

        writer.name("Image_TitledHero")
        nullableGamePassCatalogProductImageAdapter.toJson(writer, value.imageTitledHero)

        writer.endObject()
    }
}
