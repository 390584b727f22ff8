/*
 * Holds the commit object read from a branch's JSON under the key commit.
 */
package com.rennolia.betterxc.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GitHubApiRepoBranch(
    val commit: GitHubApiRepoBranchCommit,
)
