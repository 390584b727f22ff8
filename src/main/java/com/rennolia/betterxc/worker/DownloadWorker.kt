/*
 * Runs as a WorkManager coroutine job that downloads a URL from its input data into a "tmp" folder
 * under the app's files directory, reporting percent progress when the length is known.
 * NetworkUtil builds the connection, and its response code decides whether to go on. The body is
 * then read from that connection's stream, in 1024-byte chunks. On success it passes save_name
 * and save_dir on as output, and a non-200 status or any exception ends in failure.
 */
package com.rennolia.betterxc.worker

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.rennolia.betterxc.util.NetworkUtil
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("BlockingMethodInNonBlockingContext")
class DownloadWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {
    companion object {
        const val TAG = "DownloadWorker"
        const val PROGRESS = "progress"
    }

    override suspend fun doWork(): Result {
        // These keys sit outside the try block, so a missing one throws instead of returning
        // Result.failure().
        val source = inputData.getString("source")!!
        val saveName = inputData.getString("save_name")!!
        // saveDir is never used for writing and is only passed on in the output.
        val saveDir = inputData.getString("save_dir")!!

        Log.i(TAG, "Downloading: $source")
        try {
            val connection = NetworkUtil.createConnection(source)
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                return Result.failure()
            }

            // -1 when the server doesn't send a length
            val contentLength = connection.contentLength
            if (contentLength > -1) {
                setProgress(workDataOf(PROGRESS to 0))
            }
            withContext(Dispatchers.IO) {
                connection.inputStream
            }.use { input ->
                BufferedInputStream(input).use { bufferedInput ->
                    // create tmp dir
                    val tmpDir = File(context.filesDir, "tmp")
                    if (!tmpDir.exists()) {
                        tmpDir.mkdirs()
                    }
                    // FileOutputStream truncates, so an existing file with this name is
                    // overwritten.
                    val destFile = File(tmpDir, saveName)
                    val saveWorldReadable = inputData.getBoolean("save_world_readable", false)

                    FileOutputStream(destFile).use { fos ->
                        if (saveWorldReadable) {
                            // This runs after the stream has created the file, so the file exists;
                            // false makes it readable by all users, not just the owner.
                            destFile.setReadable(true, false)
                        }
                        val data = ByteArray(1024)
                        var total = 0L
                        var count: Int
                        while (bufferedInput.read(data, 0, data.size).also { count = it } != -1) {
                            fos.write(data, 0, count)

                            if (contentLength > -1) {
                                total += count
                                // publishing the progress....
                                val progress = (total * 100 / contentLength).toInt()
                                setProgress(workDataOf(PROGRESS to progress))
                            }
                        }

                        // pass save name and dir on
                        val outputData = workDataOf(
                            "save_name" to saveName,
                            "save_dir" to saveDir
                        )
                        // Returning inside the use blocks closes the file and both input streams
                        // first.
                        return Result.success(outputData)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("DOWNLOAD ERROR", e.message.toString())
        }
        // This is reached only after a caught exception.
        return Result.failure()
    }
}
