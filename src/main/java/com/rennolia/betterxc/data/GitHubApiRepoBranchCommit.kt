/*
 * Holds a commit's sha string, read from the JSON key sha.
 */
package com.rennolia.betterxc.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GitHubApiRepoBranchCommit(
    val sha: String,
)
