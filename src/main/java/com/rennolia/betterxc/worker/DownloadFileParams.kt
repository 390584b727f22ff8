/*
 * Keys under which download jobs receive their input Data values.
 */
package com.rennolia.betterxc.worker

object DownloadFileParams {
    const val KEY_SOURCE = "source"

    const val KEY_SAVE_DIR = "save_dir"
    const val KEY_SAVE_NAME = "save_name"
    const val KEY_SAVE_WORLD_READABLE = "save_world_readable"
}
