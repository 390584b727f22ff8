/*
 * Holds a release's tag, name and assets, read from the JSON keys tag_name, name and assets.
 * Equality and hashing use the array's contents rather than its identity.
 */
package com.rennolia.betterxc.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GitHubApiRepoRelease(
    @Json(name = "tag_name") val tagName: String,
    @Json(name = "name") val name: String,
    @Json(name = "assets") val assets: Array<GitHubApiRepoReleaseAsset>,
) {
    // Arrays are compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as GitHubApiRepoRelease

        if (tagName != other.tagName) return false
        if (name != other.name) return false
        if (!assets.contentEquals(other.assets)) return false

        return true
    }

    /**
     * The result is 31*(31*hash(tagName)+hash(name))+contentHash(assets), so releases with equal
     * assets in the same order hash alike.
     */
    override fun hashCode(): Int {
        var result = tagName.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + assets.contentHashCode()
        return result
    }
}
