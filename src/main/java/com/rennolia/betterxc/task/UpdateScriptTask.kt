/*
 * Downloads the userscript through a WorkManager job and installs it into the app's userscripts
 * folder. run picks the source in one of three ways: an explicit URL, a fixed latest-release URL,
 * or, for the beta variant, a branch lookup that calls run again with a URL pinned to a commit.
 * doWork enqueues a DownloadWorker with the given input and can show a non-cancelable progress
 * dialog. It then watches the job's LiveData on the activity's lifecycle to report progress and
 * choose the success or failure callback. On success the temporary download is copied into place
 * and deleted.
 */
package com.rennolia.betterxc.task

import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.rennolia.betterxc.R
import com.rennolia.betterxc.data.GitHubApiRepoBranch
import com.rennolia.betterxc.util.Utils
import com.rennolia.betterxc.worker.DownloadWorker
import com.squareup.moshi.Moshi
import java.io.File
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class UpdateScriptTask {
    companion object {
        /**
         * When url is null, the "bx_script_variant" preference decides: only "beta" triggers the
         * branch lookup, and any other value or a missing value uses the release URL. A non-null
         * url skips the preference, so the beta path re-enters here without looping.
         */
        fun run(activity: FragmentActivity, url: String? = null, onSuccess: () -> Unit) {
            var finalUrl = url

            if (finalUrl == null) {
                val pref = PreferenceManager.getDefaultSharedPreferences(activity)

                if (pref.getString("bx_script_variant", "stable") == "beta") {
                    getLatestBetaUserscriptUrl(activity, onSuccess)
                    return
                }

                finalUrl = "https://github.com/example-dev/better-xcloud/releases/latest/download/better-xcloud.user.js"
            }

            // The worker saves into the "tmp" folder under this name; the success callback reads
            // these keys back from the worker's output data rather than reusing these values.
            val data = Data.Builder()
                .putString("source", finalUrl)
                .putString("save_name", "better-xcloud.user.js")
                .putString("save_dir", "tmp")
                .build()

            doWork(activity, data, true, { outputData ->
                val scriptDir = File(activity.filesDir, "userscripts")
                if (!scriptDir.exists()) {
                    scriptDir.mkdirs()
                }

                // These assertions expect the worker's output to carry save_name and save_dir; a
                // missing key or an unreadable file throws on the main thread.
                val fileName = outputData.getString("save_name")!!
                val fileDir = outputData.getString("save_dir")!!
                val scriptContent = Utils.readInternalFile(activity, "$fileDir/$fileName")!!

                // Save file
                File(scriptDir, "better-xcloud.user.js").outputStream().use { outStream ->
                    outStream.write(scriptContent.toByteArray())
                }

                // Deletes the temporary copy once the script is written, so the tmp folder keeps
                // nothing between updates.
                File(File(activity.filesDir, fileDir), fileName).delete()

                Toast.makeText(activity, "Updated Better xCloud script", Toast.LENGTH_SHORT).show()
                onSuccess()
            }, {
                // Failure only shows a toast and never calls onSuccess.
                Toast.makeText(activity, "Failed", Toast.LENGTH_SHORT).show()
            })
        }

        // Resolves the script URL of the latest commit on the beta branch, then runs the update with it
        private fun getLatestBetaUserscriptUrl(activity: FragmentActivity, onSuccess: () -> Unit) {
            val request = Request.Builder()
                .url("https://api.github.com/repos/example-dev/better-xcloud/branches/typescript")
                .header("Accept", "application/vnd.github+json")
                .header("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.15; rv:125.0) Gecko/20100101 Firefox/125.0")
                .get()
                .build()

            OkHttpClient().newCall(request)
                .enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        activity.runOnUiThread {
                            Toast.makeText(activity, "Failed", Toast.LENGTH_SHORT).show()
                        }
                    }

                    // A non-2xx response is closed and passed to onFailure, so it shows the same
                    // toast as a network error.
                    override fun onResponse(call: Call, response: Response) {
                        if (!response.isSuccessful) {
                            response.close()
                            onFailure(call, IOException("HTTP ${response.code}"))
                            return
                        }

                        val moshi = Moshi.Builder().build()
                        val adapter =
                            moshi.adapter(GitHubApiRepoBranch::class.java)
                        // use closes the response after parsing, whether parsing succeeds or
                        // throws.
                        val jsonObj = response.use { adapter.fromJson(it.body!!.source())!! }
                        // Using the commit sha fixes the file to that commit, and the millisecond
                        // timestamp makes the URL differ on every call.
                        val finalUrl = "https://raw.githubusercontent.com/example-dev/better-xcloud/${jsonObj.commit.sha}/dist/better-xcloud.user.js?t=${System.currentTimeMillis()}"

                        // OkHttp callbacks run off the main thread, and run must return to it
                        // because doWork shows a dialog and observes LiveData.
                        activity.runOnUiThread {
                            run(activity, finalUrl, onSuccess)
                        }
                    }
                })
        }

        private fun doWork(activity: FragmentActivity, inputData: Data, showProgressDialog: Boolean = true,
                           onSuccess: (outputData: Data) -> Unit, onFailure: () -> Unit) {
            val downloadRequest = OneTimeWorkRequest.Builder(DownloadWorker::class.java).setInputData(inputData).build()

            val workManager = WorkManager.getInstance(activity)
            workManager.enqueue(downloadRequest)

            var progressDialog: AlertDialog? = null
            var progressCircular: CircularProgressIndicator? = null
            var textProgress: TextView? = null

            if (showProgressDialog) {
                progressDialog = MaterialAlertDialogBuilder(activity)
                    .setView(R.layout.dialog_progress)
                    .setCancelable(false)
                    .create()
                progressDialog.show()

                // An AlertDialog's views can only be found after show(), which is why the lookups
                // come after it.
                progressCircular = progressDialog.findViewById<CircularProgressIndicator>(R.id.progress_circular)!!
                textProgress = progressDialog.findViewById<TextView>(R.id.text_progress)!!
                progressCircular.visibility = View.VISIBLE
            }

            val info = workManager.getWorkInfoByIdLiveData(downloadRequest.id)
            // With the activity as lifecycle owner, updates stop when the activity is destroyed.
            // Any state other than SUCCEEDED or FAILED, including CANCELLED, goes to the else
            // branch.
            info.observe(activity) { workInfo ->
                when (workInfo?.state) {
                    WorkInfo.State.SUCCEEDED -> {
                        // The caller's callback runs before the dialog is dismissed.
                        onSuccess(workInfo.outputData)
                        progressDialog?.dismiss()
                    }

                    WorkInfo.State.FAILED -> {
                        onFailure()
                        progressDialog?.dismiss()
                    }

                    else -> {
                        val progress = workInfo!!.progress
                        // Progress stays empty until the worker reports, and the indicator keeps
                        // its layout state until then. The first report turns off indeterminate
                        // mode; for example, a progress of 42 sets the bar to 42 and the label to
                        // "42%".
                        if (showProgressDialog && progress != Data.EMPTY) {
                            val value = progress.getInt("progress", 0)

                            progressCircular?.setIndeterminate(false)

                            progressCircular?.progress = value
                            textProgress?.text = "$value%"
                        }
                    }
                }
            }
        }
    }
}
