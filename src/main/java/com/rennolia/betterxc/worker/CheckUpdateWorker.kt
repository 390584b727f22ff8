/*
 * Asks a release endpoint for its latest release and reports the version and download link of its
 * APK asset as worker output. The body is read as UTF-8 text, parsed as JSON, and its assets are
 * scanned for the first name matching the APK pattern. Callers read the result from the output
 * Data under the companion's keys. A non-200 response or any thrown exception ends in failure.
 */
package com.rennolia.betterxc.worker

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.rennolia.betterxc.util.NetworkUtil
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.text.Charsets

class CheckUpdateWorker(context: Context, workerParams: WorkerParameters): CoroutineWorker(context, workerParams) {

    companion object {
        /**
         * Only a whole-name match counts; for "com.rennolia.betterxc_1.2.3-45.apk", versionName is
         * "1.2.3" and versionCode is 45.
         */
        private val NAME_REGEX = "^com\\.rennolia\\.betterxc_(?<versionName>[\\w.]+)-(?<versionCode>\\d+)\\.apk$".toRegex()

        const val VERSION_CODE = "version_code"
        const val VERSION_NAME = "version_name"
        const val DOWNLOAD_URL = "download_url"
    }

    override suspend fun doWork(): Result {
        try {
            // Use a different URL every time --> disable caching
            val url = "https://api.github.com/repos/example-dev/better-xcloud-android/releases/latest?t=${System.currentTimeMillis()}"
            val urlConnection = NetworkUtil.createConnection(url)

            // Any status other than 200 ends the job before the body is read.
            if (urlConnection.responseCode != HttpURLConnection.HTTP_OK) {
                return Result.failure()
            }

            val buffer = ByteArray(1024)
            val body = ByteArrayOutputStream()
            // The stream is opened on the IO dispatcher, and use closes both streams even when
            // reading throws.
            withContext(Dispatchers.IO) { urlConnection.inputStream }.use { input ->
                BufferedInputStream(input).use { bufferedInput ->
                    while (true) {
                        val len = bufferedInput.read(buffer, 0, buffer.size)
                        if (len == -1) break
                        body.write(buffer, 0, len)
                    }
                }
            }

            val releaseJson = JSONObject(body.toString(Charsets.UTF_8.name()))
            val assets = releaseJson.getJSONArray("assets")

            // If no asset matches, these defaults are still returned with success, so a code of -1
            // means no APK was found.
            var versionCode = -1
            var versionName = ""
            var downloadUrl = ""

            // Take the first asset whose file name matches the release APK pattern
            for (i in 0 until assets.length()) {
                val asset = assets.getJSONObject(i)
                val assetName = asset.getString("name")
                val match = NAME_REGEX.matchEntire(assetName) ?: continue
                // Both groups always exist after a full match; toInt throws when the digits exceed
                // Int range, and that lands in the catch.
                versionCode = match.groups["versionCode"]!!.value.toInt()
                versionName = match.groups["versionName"]!!.value
                downloadUrl = asset.getString("browser_download_url")
                break
            }

            val output = Data.Builder()
                .put(VERSION_CODE, versionCode)
                .put(VERSION_NAME, versionName)
                .put(DOWNLOAD_URL, downloadUrl)
                .build()

            return Result.success(output)
        } catch (e: Exception) {
            Log.e("DOWNLOAD ERROR", e.message.toString())
            return Result.failure()
        }
    }
}
