/*
 * Checks for a newer release of the app in the background and offers to download it. run enqueues
 * a one-off worker and observes its result, tied to the activity's lifecycle. On success it reads
 * the version code, name and download URL from the worker's output and compares them with the
 * installed package; if they are newer, it shows a dialog. Confirming starts a download through
 * the download manager, keeps the file name in shared state and opens the releases page.
 */
package com.rennolia.betterxc.task

import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.widget.Toast

import androidx.core.content.pm.PackageInfoCompat
import androidx.fragment.app.FragmentActivity
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rennolia.betterxc.R
import com.rennolia.betterxc.util.DownloadManagerUtil
import com.rennolia.betterxc.util.Utils
import com.rennolia.betterxc.worker.CheckUpdateWorker

import org.apache.maven.artifact.versioning.DefaultArtifactVersion

class CheckUpdateTask {
    companion object {
        private var downloadFileName = ""
        fun run(activity: FragmentActivity, onSuccess: () -> Unit) {
            val workRequest = OneTimeWorkRequestBuilder<CheckUpdateWorker>()
                .build()
            val workManager = WorkManager.getInstance(activity)
            workManager.enqueue(workRequest)

            // Only the SUCCEEDED state is acted on; running, failed or cancelled states are
            // ignored, and the observer stops with the activity.
            workManager.getWorkInfoByIdLiveData(workRequest.id).observe(activity) {
                if (it?.state == WorkInfo.State.SUCCEEDED) {
                    val outputData = it.outputData
                    val versionCode = outputData.getInt("version_code", -1)
                    val versionName = outputData.getString("version_name")!!
                    val downloadUrl = outputData.getString("download_url")!!

                    // Compare version
                    if (compareVersion(activity, versionCode, versionName)) {
                        askForUpdate(activity, versionName, downloadUrl)
                    }
                }
            }
        }

        private fun askForUpdate(activity: Activity, versionName: String, downloadUrl: String) {
            val downloadHandler = DialogInterface.OnClickListener { dialog, which ->
                Toast.makeText(activity, R.string.downloading, Toast.LENGTH_SHORT).show()

                // The file name is the URL's last path segment; a URL ending in /app-1.2.apk
                // yields app-1.2.apk.
                val fileName = downloadUrl.split("/").last()
                downloadFileName = fileName

                DownloadManagerUtil.download(activity, downloadUrl, downloadFileName, "Better xCloud $versionName")
                dialog.dismiss()

                Utils.openUrl(activity, "https://code.example/better-xcloud-android/releases")
            }

            // Show notification dialog
            MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.update_available))
                .setMessage("Version $versionName is available. Do you want to update?")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.ok, downloadHandler)
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        /**
         * Returns true when the offered version code is higher. Otherwise it compares version
         * names in Maven order, so a higher name still wins at an equal or lower code.
         */
        private fun compareVersion(activity: Activity, newCode: Int, newName: String): Boolean {
            try {
                val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                val currentVersionCode = PackageInfoCompat.getLongVersionCode(pInfo)
                val currentVersionName = pInfo.versionName

                if (newCode > currentVersionCode) {
                    return true
                }

                val newestVersion = DefaultArtifactVersion(newName)
                val currentVersion = DefaultArtifactVersion(currentVersionName)

                // Maven ordering compares the parts as numbers, so 1.10 counts as newer than 1.9.
                return newestVersion > currentVersion
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            // Reached only when the app's own package cannot be found, so no update is offered.
            return false
        }
    }
}
