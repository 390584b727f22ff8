/*
 * Converts BxAndroidInfo to and from a JSON object with twelve fixed keys, using Moshi adapters
 * for the field types. Reading walks the object once and matches each key by its position in the
 * options list. Each value goes into a nullable local, and the object is built only after the
 * closing brace, so every key must appear. Writing emits all twelve keys in one fixed order. The
 * four delegate adapters are fetched once from the Moshi instance at construction and shared by
 * both directions; the string adapter serves nine of the fields.
 */
package com.rennolia.betterxc.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class BxAndroidInfoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<BxAndroidInfo>() {
  /**
   * Position in this list is what selectName returns in fromJson: osVersion is 0 and settings is
   * 11. Adding or reordering a name means renumbering the when branches to match.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("osVersion",
      "sdk",
      "abis",
      "board",
      "device",
      "model",
      "hardware",
      "product",
      "brand",
      "manufacturer",
      "webview",
      "settings")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "osVersion")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "sdk")

  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "abis")

  /**
   * Values are typed Any, so each nested settings value comes back as whatever Moshi's built-in
   * object adapter yields for it, such as a Double for any JSON number.
   */
  private val mapOfStringAnyAdapter: JsonAdapter<Map<String, Any>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
      emptySet(), "settings")

  /**
   * 35 is only the builder's initial capacity; the result is a fixed label naming the target type.
   */
  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("BxAndroidInfo").append(')')
    }

  override fun fromJson(reader: JsonReader): BxAndroidInfo {
    var osVersion: String? = null
    var sdk: Int? = null
    var abis: List<String>? = null
    var board: String? = null
    var device: String? = null
    var model: String? = null
    var hardware: String? = null
    var product: String? = null
    var brand: String? = null
    var manufacturer: String? = null
    var webview: String? = null
    var settings: Map<String, Any>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName gives the matching index or -1 for an unlisted name. An explicit JSON null for
      // a known key throws at once through unexpectedNull, while a repeated key overwrites the
      // earlier value.
      when (reader.selectName(options)) {
        0 -> osVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("osVersion",
            "osVersion", reader)
        1 -> sdk = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sdk", "sdk", reader)
        2 -> abis = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("abis", "abis",
            reader)
        3 -> board = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("board", "board",
            reader)
        4 -> device = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("device", "device",
            reader)
        5 -> model = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("model", "model",
            reader)
        6 -> hardware = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("hardware",
            "hardware", reader)
        7 -> product = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("product",
            "product", reader)
        8 -> brand = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("brand", "brand",
            reader)
        9 -> manufacturer = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("manufacturer", "manufacturer", reader)
        10 -> webview = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("webview",
            "webview", reader)
        11 -> settings = mapOfStringAnyAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("settings", "settings", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both the name and its value are skipped so the reader stays positioned at the next
          // key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key that never appeared leaves its local null, so construction throws missingProperty for
    // the first absent field in argument order. For example, an object lacking only webview and
    // settings reports webview.
    return BxAndroidInfo(
        osVersion = osVersion ?: throw Util.missingProperty("osVersion", "osVersion", reader),
        sdk = sdk ?: throw Util.missingProperty("sdk", "sdk", reader),
        abis = abis ?: throw Util.missingProperty("abis", "abis", reader),
        board = board ?: throw Util.missingProperty("board", "board", reader),
        device = device ?: throw Util.missingProperty("device", "device", reader),
        model = model ?: throw Util.missingProperty("model", "model", reader),
        hardware = hardware ?: throw Util.missingProperty("hardware", "hardware", reader),
        product = product ?: throw Util.missingProperty("product", "product", reader),
        brand = brand ?: throw Util.missingProperty("brand", "brand", reader),
        manufacturer = manufacturer ?: throw Util.missingProperty("manufacturer", "manufacturer",
            reader),
        webview = webview ?: throw Util.missingProperty("webview", "webview", reader),
        settings = settings ?: throw Util.missingProperty("settings", "settings", reader)
    )
  }

  /**
   * A null argument throws before anything is written, so the writer receives no partial object.
   * Keys follow the same order as options.
   */
  override fun toJson(writer: JsonWriter, value_: BxAndroidInfo?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("osVersion")
    stringAdapter.toJson(writer, value_.osVersion)
    writer.name("sdk")
    intAdapter.toJson(writer, value_.sdk)
    writer.name("abis")
    listOfStringAdapter.toJson(writer, value_.abis)
    writer.name("board")
    stringAdapter.toJson(writer, value_.board)
    writer.name("device")
    stringAdapter.toJson(writer, value_.device)
    writer.name("model")
    stringAdapter.toJson(writer, value_.model)
    writer.name("hardware")
    stringAdapter.toJson(writer, value_.hardware)
    writer.name("product")
    stringAdapter.toJson(writer, value_.product)
    writer.name("brand")
    stringAdapter.toJson(writer, value_.brand)
    writer.name("manufacturer")
    stringAdapter.toJson(writer, value_.manufacturer)
    writer.name("webview")
    stringAdapter.toJson(writer, value_.webview)
    writer.name("settings")
    mapOfStringAnyAdapter.toJson(writer, value_.settings)
    writer.endObject()
  }
}
