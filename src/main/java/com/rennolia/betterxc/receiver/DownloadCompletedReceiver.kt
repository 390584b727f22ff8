/*
 * Handles download-complete broadcasts. It looks up the finished download and installs it as an
 * APK only if it succeeded and its URI passes validateDownload. A toast reports success or
 * failure.
 */
package com.rennolia.betterxc.receiver

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.rennolia.betterxc.util.DownloadInfo
import com.rennolia.betterxc.util.DownloadManagerUtil
import com.rennolia.betterxc.util.Utils
import java.io.File

class DownloadCompletedReceiver : BroadcastReceiver() {
    /**
     * A URI passes only if it ends in ".apk" and starts with one of three fixed prefixes, so
     * non-APK files from those hosts are rejected too.
     */
    private fun validateDownload(downloadInfo: DownloadInfo): Boolean {
        val uri: String = downloadInfo.uri

        if (!uri.endsWith(".apk")) {
            return false
        }

        return (uri.startsWith("https://app-releases.example/android/")
                || uri.startsWith("https://browser-builds.example/android/")
                || uri.startsWith("https://gitlab.com/divested-mobile/mulch/"))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // get the refid from the download manager
        val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        // A missing extra gives id -1. A null result makes the safe-call status check false, so
        // the failure toast shows.
        val downloadInfo: DownloadInfo? = DownloadManagerUtil.getDownloadInfo(context, downloadId)

        var toastMessage = "Could not download file"
        if (downloadInfo?.status == DownloadManager.STATUS_SUCCESSFUL) {
            if (validateDownload(downloadInfo)) {
                toastMessage = "Download completed"
                // The non-null assertion throws if the local URI has no path component.
                val apkFilePath: String = Uri.parse(downloadInfo.localUri).path!!
                val apkFileAbsolutePath: String = File(apkFilePath).absolutePath

                Utils.installApk(context, apkFileAbsolutePath)
            } else {
                // An empty message suppresses the toast, so a successful download that fails
                // validation shows nothing.
                toastMessage = ""
            }
        }

        if (toastMessage.isNotEmpty()) {
            Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show()
        }
    }
}
