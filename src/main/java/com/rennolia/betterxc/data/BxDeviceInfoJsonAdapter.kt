/*
 * Converts BxDeviceInfo to and from a JSON object with the keys deviceType and androidInfo,
 * handing each value to an adapter obtained from the Moshi instance at construction. Reading
 * collects both values into locals and checks that both are present before building the object.
 * Writing always emits both keys in a fixed order.
 */
package com.rennolia.betterxc.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class BxDeviceInfoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<BxDeviceInfo>() {
    /**
     * selectName in fromJson matches against these names, and each name's position is the index
     * the when branches test, so reordering this list means renumbering those branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("deviceType", "androidInfo")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "deviceType",
    )
    private val bxAndroidInfoAdapter: JsonAdapter<BxAndroidInfo> = moshi.adapter(
        BxAndroidInfo::class.java,
        emptySet(),
        "androidInfo",
    )

    /**
     * Capacity 34 is the exact length of the result: 21 characters of prefix, 12 of the class name
     * and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("BxDeviceInfo").append(')')
    }

    override fun fromJson(reader: JsonReader): BxDeviceInfo {
        var deviceType: String? = null
        var androidInfo: BxAndroidInfo? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    deviceType = stringAdapter.fromJson(reader)
                    if (deviceType == null) {
                        throw Util.unexpectedNull("deviceType", "deviceType", reader)
                    }
                }

                1 -> {
                    androidInfo = bxAndroidInfoAdapter.fromJson(reader)
                    if (androidInfo == null) {
                        throw Util.unexpectedNull("androidInfo", "androidInfo", reader)
                    }
                }

                -1 -> {
                    // selectName returns -1 without consuming an unknown name, so the name and its
                    // value are both skipped here, and extra keys are ignored without error.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        if (deviceType == null) {
            throw Util.missingProperty("deviceType", "deviceType", reader)
        }

        if (androidInfo == null) {
            throw Util.missingProperty("androidInfo", "androidInfo", reader)
        }

        return BxDeviceInfo(
            deviceType = deviceType,
            androidInfo = androidInfo,
        )
    }

    override fun toJson(writer: JsonWriter, value: BxDeviceInfo?) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }

        writer.beginObject()
        writer.name("deviceType")
        stringAdapter.toJson(writer, value.deviceType)

        writer.name("androidInfo")
        bxAndroidInfoAdapter.toJson(writer, value.androidInfo)

        writer.endObject()
    }
}
