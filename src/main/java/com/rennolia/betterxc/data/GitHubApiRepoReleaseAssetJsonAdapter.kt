/*
 * Reads and writes GitHubApiRepoReleaseAsset as a JSON object with the keys name and
 * browser_download_url, both decoded by one shared string adapter. Unknown keys are skipped, and a
 * repeated key keeps its last value. Reading throws if either key is absent or null.
 */
package com.rennolia.betterxc.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class GitHubApiRepoReleaseAssetJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GitHubApiRepoReleaseAsset>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of("name", "browser_download_url")

    /**
     * One instance serves both fields, even though it was requested with the label name.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "name")

    override fun fromJson(reader: JsonReader): GitHubApiRepoReleaseAsset {
        var name: String? = null
        var downloadUrl: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> name = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("name", "name", reader)
                // Errors here report the property downloadUrl together with the JSON key
                // browser_download_url.
                1 -> downloadUrl = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("downloadUrl",
                                "browser_download_url", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example, {"name":"app.apk"} ends the loop with downloadUrl still null, so
        // construction throws naming browser_download_url.
        return GitHubApiRepoReleaseAsset(
            name = name ?: throw Util.missingProperty("name", "name", reader),
            downloadUrl = downloadUrl ?: throw
                    Util.missingProperty("downloadUrl", "browser_download_url",
                            reader),
        )
    }

    override fun toJson(writer: JsonWriter, value: GitHubApiRepoReleaseAsset?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are always written with name first, whatever order they were read in.
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("browser_download_url")
        stringAdapter.toJson(writer, value.downloadUrl)
        writer.endObject()
    }

    override fun toString(): String =
            buildString(47) {
                append("GeneratedJsonAdapter(")
                append("GitHubApiRepoReleaseAsset")
                append(')')
            }
}
