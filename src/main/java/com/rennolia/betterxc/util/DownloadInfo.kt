/*
 * Holds one download's id, URIs, byte progress and status code.
 */
package com.rennolia.betterxc.util

data class DownloadInfo(
    val id: Long,
    val uri: String,
    val localUri: String,
    val mediaProviderUri: String,
    val bytesDownloaded: Int,
    val totalSize: Int,
    val status: Int
)
