/*
 * Holds a wallpaper's type string together with the URL it is downloaded from.
 */
package com.rennolia.betterxc.data

data class WallpaperDownload(
    val type: String,
    val url: String
) {
}
