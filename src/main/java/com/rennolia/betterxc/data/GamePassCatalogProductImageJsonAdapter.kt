/*
 * Maps GamePassCatalogProductImage to and from a JSON object with a single string key, URL, and
 * uses Moshi's String adapter for the value. Reading requires URL to be present and non-null and
 * ignores any other keys, while writing emits only that key.
 */
package com.rennolia.betterxc.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class GamePassCatalogProductImageJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GamePassCatalogProductImage>() {
    private val options: JsonReader.Options = JsonReader.Options.of("URL")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "url",
    )

    /**
     * Capacity 49 is the exact length of the result: 21 characters of prefix, 27 of the class name
     * and the closing parenthesis.
     */
    override fun toString(): String = buildString(49) {
        append("GeneratedJsonAdapter(").append("GamePassCatalogProductImage").append(')')
    }

    override fun fromJson(reader: JsonReader): GamePassCatalogProductImage {
        var url: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    url = stringAdapter.fromJson(reader)
                    if (url == null) {
                        throw Util.unexpectedNull("url", "URL", reader)
                    }
                }

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // A missing URL is reported by the Elvis throw only after endObject, so the whole object
        // has been consumed when the error is raised, whereas a URL given as JSON null fails
        // earlier, inside the loop.
        return GamePassCatalogProductImage(
            url = url ?: throw Util.missingProperty("url", "URL", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value: GamePassCatalogProductImage?) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }

        writer.beginObject()
        writer.name("URL")
        stringAdapter.toJson(writer, value.url)

        writer.endObject()
    }
}
