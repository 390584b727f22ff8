/*
 * Converts GamePassCatalogProducts to and from a JSON object with the keys InvalidIds and
 * Products, handing the list and map values to adapters obtained from Moshi at construction.
 * Reading walks the object key by key and matches each name against a fixed options table, and a
 * repeated key keeps its last value. Both keys must be present and non-null, or reading throws.
 * Writing always emits InvalidIds before Products, whatever order they were read in.
 */
package com.rennolia.betterxc.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class GamePassCatalogProductsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GamePassCatalogProducts>() {
    /**
     * Index order matters: selectName returns 0 for InvalidIds and 1 for Products, and the
     * branches in fromJson rely on that.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("InvalidIds", "Products")

    private val listOfStringAdapter: JsonAdapter<List<String>> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java, String::class.java,
            ),
            emptySet(),
            "invalidIds",
        )

    /**
     * Map keys are read as strings, and each value goes through whatever adapter Moshi resolves
     * for GamePassCatalogProduct.
     */
    private val mapOfStringGamePassCatalogProductAdapter:
            JsonAdapter<Map<String, GamePassCatalogProduct>> =
        moshi.adapter(
            Types.newParameterizedType(
                Map::class.java,
                String::class.java,
                GamePassCatalogProduct::class.java,
            ),
            emptySet(),
            "products",
        )

    override fun fromJson(reader: JsonReader): GamePassCatalogProducts {
        var invalidIds: List<String>? = null
        var products: Map<String, GamePassCatalogProduct>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null throws here at once, so an explicit null and an absent key produce
                // different errors.
                0 -> invalidIds = listOfStringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("invalidIds",
                                "InvalidIds", reader)
                1 -> products =
                    mapOfStringGamePassCatalogProductAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("products",
                        "Products", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key that never appeared leaves its local null and throws here; for example,
        // {"Products":{}} fails on InvalidIds.
        return GamePassCatalogProducts(
            invalidIds = invalidIds ?: throw
                    Util.missingProperty("invalidIds", "InvalidIds", reader),
            products = products ?: throw
                    Util.missingProperty("products", "Products", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value: GamePassCatalogProducts?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("InvalidIds")
        listOfStringAdapter.toJson(writer, value.invalidIds)
        writer.name("Products")
        mapOfStringGamePassCatalogProductAdapter.toJson(writer, value.products)
        writer.endObject()
    }

    override fun toString(): String =
            buildString(45) {
                append("GeneratedJsonAdapter(")
                append("GamePassCatalogProducts")
                append(')')
            }
}
