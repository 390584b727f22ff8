/*
 * Hands files to the system DownloadManager and reads a download's row back. download saves into
 * the public Downloads folder and shows the title in the notification, which stays after the
 * download completes. getDownloadInfo copies the row of one download id into a DownloadInfo.
 */
package com.rennolia.betterxc.util

import android.app.DownloadManager
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment

class DownloadManagerUtil {
    companion object {
        /**
         * Returns the id that DownloadManager gave the download; the broadcast of its completion
         * carries the same id.
         */
        fun download(context: Context, url: String, fileName: String, title: String): Long {
            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle(title)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            return downloadManager.enqueue(request)
        }

        /**
         * Null when DownloadManager has no row for the id. The sizes are read as longs, the type
         * DownloadManager stores them in; the total is -1 while it is unknown.
         */
        fun getDownloadInfo(context: Context, id: Long): DownloadInfo? {
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val query = DownloadManager.Query().setFilterById(id)

            downloadManager.query(query).use { cursor ->
                if (!cursor.moveToFirst()) {
                    return null
                }

                return DownloadInfo(
                    id,
                    getString(cursor, DownloadManager.COLUMN_URI),
                    getString(cursor, DownloadManager.COLUMN_LOCAL_URI),
                    getString(cursor, DownloadManager.COLUMN_MEDIAPROVIDER_URI),
                    cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)).toInt(),
                    cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)).toInt(),
                    cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                )
            }
        }

        /**
         * DownloadInfo holds non-null strings, so a null value gives "". So does a column the
         * cursor lacks: the local and media-provider URIs are null until the file is saved, and
         * some cursors (such as test ones) have no media-provider column at all.
         */
        private fun getString(cursor: Cursor, column: String): String {
            val index = cursor.getColumnIndex(column)
            if (index < 0) {
                return ""
            }

            return cursor.getString(index) ?: ""
        }
    }
}
