/*
 * Converts JSON objects with the keys tag_name, name and assets to GitHubApiRepoRelease values and
 * back. One String adapter handles both text fields, and an array adapter handles the assets.
 * Reading looks each key up in a fixed option table, and writing emits the same three keys.
 */
package com.rennolia.betterxc.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class GitHubApiRepoReleaseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<GitHubApiRepoRelease>() {
    /**
     * selectName returns 0, 1 or 2 by position in this list, so reordering these names requires
     * changing the matching branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("tag_name", "name", "assets")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "tagName")

    private val arrayOfGitHubApiRepoReleaseAssetAdapter:
            JsonAdapter<Array<GitHubApiRepoReleaseAsset>> =
            moshi.adapter(Types.arrayOf(GitHubApiRepoReleaseAsset::class.java), emptySet(), "assets")

    override fun toString(): String = buildString(42) {
                append("GeneratedJsonAdapter(").append("GitHubApiRepoRelease").append(')') }

    /**
     * Keys may arrive in any order, and a repeated key keeps its last value. A JSON null for a
     * known key throws at once. A key that never appears throws only after the whole object is
     * read, when the constructor arguments are checked.
     */
    override fun fromJson(reader: JsonReader): GitHubApiRepoRelease {
        var tagName: String? = null
        var name: String? = null
        var assets: Array<GitHubApiRepoReleaseAsset>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> tagName = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("tagName", "tag_name", reader)
                1 -> name = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("name", "name", reader)
                2 -> assets = arrayOfGitHubApiRepoReleaseAssetAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("assets", "assets", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return GitHubApiRepoRelease(
            tagName = tagName ?: throw Util.missingProperty("tagName", "tag_name", reader),
            name = name ?: throw Util.missingProperty("name", "name", reader),
            assets = assets ?: throw Util.missingProperty("assets", "assets", reader)
        )
    }

    /**
     * All three keys are always written in the same order. A null value is rejected because this
     * adapter is not null-safe by itself.
     */
    override fun toJson(writer: JsonWriter, value_: GitHubApiRepoRelease?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("tag_name")
        stringAdapter.toJson(writer, value_.tagName)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("assets")
        arrayOfGitHubApiRepoReleaseAssetAdapter.toJson(writer, value_.assets)
        writer.endObject()
    }
}
