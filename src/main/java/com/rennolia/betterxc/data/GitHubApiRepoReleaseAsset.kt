/*
 * Holds one release asset's name and its browser_download_url value as downloadUrl.
 */
package com.rennolia.betterxc.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GitHubApiRepoReleaseAsset(
  @Json(name = "name") val name: String,
  @Json(name = "browser_download_url") val downloadUrl: String
)
