/*
 * Lets the user see, pick and download WebView implementations. The Installed tab lists the
 * packages that declare the WebView library, marks the one in use and sends a tap to the system's
 * WebView implementation picker. The Downloader tab offers one source per WebViewImplementation,
 * with the build for the device's ABI; a download goes through DownloadManager, its progress shows
 * until it ends, and DownloadCompletedReceiver installs it. When the dialog closes, a given
 * preference's summary shows the provider in use, then the caller's onDismiss runs, which can ask
 * changedWebView whether the provider differs from the one at opening.
 */
package com.rennolia.betterxc.dialog

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialog
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import com.rennolia.betterxc.R
import com.rennolia.betterxc.databinding.DialogWebviewManagerBinding
import com.rennolia.betterxc.databinding.ItemWebviewInstalledBinding
import com.rennolia.betterxc.util.DownloadManagerUtil
import com.rennolia.betterxc.util.WebViewUtil

class WebViewManagerDialog(
    activity: Activity,
    private val preference: Preference?,
    private val onDismiss: DialogInterface.OnDismissListener
) : AppCompatDialog(activity) {
    companion object {
        /**
         * Application meta-data key that every WebView implementation declares.
         */
        private const val WEBVIEW_LIBRARY_META_DATA = "com.android.webview.WebViewLibrary"

        /**
         * How often the progress of a running download is read again.
         */
        private const val PROGRESS_INTERVAL_MS = 500L
    }

    constructor(activity: Activity, onDismiss: DialogInterface.OnDismissListener) : this(activity, null, onDismiss)

    private lateinit var binding: DialogWebviewManagerBinding

    /**
     * The provider in use when the dialog was built; null when there was none.
     */
    private val initialProvider: PackageInfo? = getCurrentProvider()

    private val handler = Handler(Looper.getMainLooper())
    private var downloadId = -1L

    /**
     * Reposts itself until the download ends (successful or failed) or its row is gone, then
     * hides the progress text.
     */
    private val progressUpdater = object : Runnable {
        override fun run() {
            val downloadInfo = DownloadManagerUtil.getDownloadInfo(context, downloadId)
            if (downloadInfo == null
                || downloadInfo.status == DownloadManager.STATUS_SUCCESSFUL
                || downloadInfo.status == DownloadManager.STATUS_FAILED) {
                binding.txtDownloadProgress.visibility = View.GONE
                return
            }

            // The total stays -1 until the server has sent the file's length.
            if (downloadInfo.totalSize > 0) {
                val percent = downloadInfo.bytesDownloaded * 100L / downloadInfo.totalSize
                binding.txtDownloadProgress.text = "$percent% (${downloadInfo.bytesDownloaded}/${downloadInfo.totalSize})"
            } else {
                binding.txtDownloadProgress.text = context.getString(R.string.downloading)
            }

            handler.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    init {
        setOnDismissListener { dialog ->
            handler.removeCallbacks(progressUpdater)

            if (preference != null) {
                try {
                    preference.summary = WebViewUtil.toString(context, WebViewUtil.getCurrentProvider())
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }
            }

            onDismiss.onDismiss(dialog)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DialogWebviewManagerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The layout starts on the Installed tab; the toggle group allows exactly one checked
        // button.
        binding.tglTab.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) {
                return@addOnButtonCheckedListener
            }

            binding.layInstalled.visibility = if (checkedId == R.id.btn_installed) View.VISIBLE else View.GONE
            binding.layDownloader.visibility = if (checkedId == R.id.btn_downloader) View.VISIBLE else View.GONE
        }

        binding.btnRefresh.setOnClickListener {
            loadInstalled()
        }

        loadInstalled()

        binding.lstDownloader.adapter = WebViewDownloaderAdapter(
            context,
            WebViewImplementation.entries.map { createSource(it) }.toTypedArray()
        )
    }

    /**
     * Whether the provider in use now differs, by package or version, from the one when the
     * dialog was built.
     */
    fun changedWebView(): Boolean {
        val currentProvider = getCurrentProvider()
        return currentProvider?.packageName != initialProvider?.packageName
                || currentProvider?.versionName != initialProvider?.versionName
    }

    private fun getCurrentProvider(): PackageInfo? {
        return try {
            WebViewUtil.getCurrentProvider()
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    @Suppress("DEPRECATION")
    private fun loadInstalled() {
        val packages = context.packageManager.getInstalledPackages(PackageManager.GET_META_DATA).filter {
            it.applicationInfo?.metaData?.containsKey(WEBVIEW_LIBRARY_META_DATA) == true
        }

        binding.lstInstalled.adapter = WebViewInstalledAdapter(context, packages, getCurrentProvider()?.packageName)
        binding.txtEmpty.visibility = if (packages.isEmpty()) View.VISIBLE else View.GONE
        binding.txtUnsupported.visibility = if (WebViewUtil.isSupported()) View.GONE else View.VISIBLE
    }

    /**
     * Each implementation has builds for some ABIs, saved under the prefix that
     * DownloadCompletedReceiver accepts for it as "webview-<abi>.apk". The first of the device's
     * ABIs (most preferred first) with a build is offered; with none, the source is unsupported.
     */
    private fun createSource(implementation: WebViewImplementation): WebViewSource {
        val name: String
        val urlPrefix: String
        val abis: List<String>
        when (implementation) {
            WebViewImplementation.GOOGLE -> {
                name = "Google"
                urlPrefix = "https://app-releases.example/android/"
                abis = listOf("arm64-v8a", "armeabi-v7a", "x86_64", "x86")
            }

            WebViewImplementation.THORIUM -> {
                name = "Thorium"
                urlPrefix = "https://browser-builds.example/android/"
                abis = listOf("arm64-v8a", "armeabi-v7a", "x86_64")
            }

            WebViewImplementation.MULCH -> {
                name = "Mulch"
                urlPrefix = "https://gitlab.com/divested-mobile/mulch/"
                abis = listOf("arm64-v8a", "armeabi-v7a", "x86_64")
            }
        }

        val abi = Build.SUPPORTED_ABIS.firstOrNull { it in abis }
        val downloadUrl = "${urlPrefix}webview-$abi.apk"

        return WebViewSource(name, Uri.parse(urlPrefix).host!!, abi != null, urlPrefix) {
            download(name, downloadUrl)
        }
    }

    private fun download(name: String, url: String) {
        // The file name is the last URL path segment, as CheckUpdateTask names its download.
        val fileName = url.split("/").last()
        downloadId = DownloadManagerUtil.download(context, url, fileName, name)

        binding.txtDownloadProgress.text = context.getString(R.string.downloading)
        binding.txtDownloadProgress.visibility = View.VISIBLE

        // Only the latest download is followed.
        handler.removeCallbacks(progressUpdater)
        handler.postDelayed(progressUpdater, PROGRESS_INTERVAL_MS)
    }
}

/**
 * Rows of the Installed tab. The radio button only marks the provider in use; a tap on any row
 * opens the system picker, where the user changes it.
 */
private class WebViewInstalledAdapter(
    private val context: Context,
    private val values: List<PackageInfo>,
    private val currentPackageName: String?
) : RecyclerView.Adapter<WebViewInstalledAdapter.ViewHolder>() {
    class ViewHolder(val binding: ItemWebviewInstalledBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemWebviewInstalledBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return values.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = values[position]
        // Only packages with application meta-data are listed, so applicationInfo is set.
        val applicationInfo = item.applicationInfo!!
        val packageManager = context.packageManager

        holder.binding.imgIcon.setImageDrawable(packageManager.getApplicationIcon(applicationInfo))
        holder.binding.txtWebviewName.text = packageManager.getApplicationLabel(applicationInfo)
        holder.binding.txtWebviewPackage.text = item.packageName
        holder.binding.txtWebviewVersion.text = item.versionName
        holder.binding.rdoCheck.isChecked = item.packageName == currentPackageName

        holder.binding.root.setOnClickListener {
            context.startActivity(Intent(Settings.ACTION_WEBVIEW_SETTINGS))
        }
    }
}
