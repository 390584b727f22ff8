/*
 * Reads and writes BxFlags as a JSON object whose single key, DeviceInfo, holds a nested object
 * handled by the adapter Moshi returns for BxDeviceInfo. Other keys are skipped on read, and a
 * missing or null DeviceInfo makes the read fail.
 */
package com.rennolia.betterxc.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class BxFlagsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<BxFlags>() {
    private val options: JsonReader.Options = JsonReader.Options.of("DeviceInfo")

    private val bxDeviceInfoAdapter: JsonAdapter<BxDeviceInfo> = moshi.adapter(
        BxDeviceInfo::class.java,
        emptySet(),
        "deviceInfo",
    )

    override fun toString(): String =
        buildString(29) { append("GeneratedJsonAdapter(").append("BxFlags").append(')') }

    override fun fromJson(reader: JsonReader): BxFlags {
        var deviceInfo: BxDeviceInfo? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // If DeviceInfo appears more than once, each later value replaces the earlier
                    // one. Key matching is exact, so a lowercase deviceInfo goes to the skip
                    // branch.
                    deviceInfo = bxDeviceInfoAdapter.fromJson(reader)
                    if (deviceInfo == null) {
                        throw Util.unexpectedNull("deviceInfo", "DeviceInfo", reader)
                    }
                }

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        if (deviceInfo == null) {
            throw Util.missingProperty("deviceInfo", "DeviceInfo", reader)
        }

        return BxFlags(deviceInfo = deviceInfo)
    }

    override fun toJson(writer: JsonWriter, value: BxFlags?) {
        // Only a non-null value is written here, so null has to be handled before this method is
        // called, as the message says.
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }

        writer.beginObject()
        writer.name("DeviceInfo")
        bxDeviceInfoAdapter.toJson(writer, value.deviceInfo)

        writer.endObject()
    }
}
