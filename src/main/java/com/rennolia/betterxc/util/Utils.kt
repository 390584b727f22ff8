/*
 * Static helpers for an Android app: reading text from bundled assets or the app's private files
 * directory, starting activities for URLs, the app's settings page and APK installs, and removing
 * an array element. The two readers catch every exception and return null, so callers must handle
 * null rather than errors. openUrl and installApk set FLAG_ACTIVITY_NEW_TASK, so they can start
 * activities from a non-Activity context.
 */
package com.rennolia.betterxc.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import com.rennolia.betterxc.activity.ExternalWebPageActivity
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

class Utils {
    companion object {
        fun readAssetText(context: Context, fileName: String): String? {
            return try {
                context.assets.open(fileName).bufferedReader(Charsets.UTF_8).use {
                    it.readText()
                }
            } catch (error: Exception) {
                null
            }
        }

        /**
         * Every line read gets a trailing '\n', so "a\r\nb" comes back as "a\nb\n" and an empty
         * file gives "".
         */
        fun readInternalFile(context: Context, fileName: String): String? {
            return try {
                val file = File(context.filesDir, fileName)

                FileInputStream(file).use {
                    InputStreamReader(it).use { inputStreamReader ->
                        val bufferedReader = BufferedReader(inputStreamReader)
                        val stringBuilder = StringBuilder()
                        var line: String?

                        while (true) {
                            line = bufferedReader.readLine() ?: break
                            stringBuilder.append(line).append('\n')
                        }
                        // Because use is inline, this return leaves readInternalFile directly, and
                        // both use blocks still close their streams.
                        return stringBuilder.toString()
                    }
                }
            } catch (error: Exception) {
                null
            }
        }

        /**
         * With external true any app that handles ACTION_VIEW opens the URL; otherwise
         * ExternalWebPageActivity receives it under the "url" extra.
         */
        fun openUrl(context: Context, url: String, external: Boolean = false) {
            val intent: Intent
            if (external) {
                intent = Intent(Intent.ACTION_VIEW)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.data = Uri.parse(url)
            } else {
                intent = Intent(context, ExternalWebPageActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("url", url)
            }
            context.startActivity(intent)
        }

        fun openAppInfo(context: Context) {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.parse("package:com.rennolia.betterxc")
            context.startActivity(intent)
        }

        fun installApk(context: Context, fileName: String) {
            // Without the permission reported by StorageUtil, the user only sees the file path and
            // no installer is started.
            if (!StorageUtil.isPermissionGranted(context)) {
                Toast.makeText(context, "Downloaded to $fileName", Toast.LENGTH_LONG).show()
                return
            }

            val intent = Intent(Intent.ACTION_VIEW)
            // The read-permission flag lets the receiving installer open the content URI from
            // FileProvider.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

            // The authority must match a FileProvider declared for the app, and getUriForFile
            // throws IllegalArgumentException for a file outside its configured paths.
            val apkURI: Uri = FileProvider.getUriForFile(
                context, "com.rennolia.betterxc.fileprovider", File(fileName)
            )
            intent.setDataAndType(apkURI, "application/vnd.android.package-archive")
            context.startActivity(intent, null)
        }

        /**
         * Returns a new array: [a,b,c] with index 1 gives [a,c], while an out-of-range index such
         * as 5 gives an unchanged copy; reified T is needed by toTypedArray.
         */
        inline fun <reified T> removeItemAtIndex(arr: Array<T>, index: Int) : Array<T> {
            val list = arr.toMutableList()
            if (index in list.indices) {
                list.removeAt(index)
            }
            return list.toTypedArray()
        }
    }
}
