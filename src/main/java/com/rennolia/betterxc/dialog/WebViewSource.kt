package com.rennolia.betterxc.dialog

import android.view.View

/**
 * One row of WebViewDownloaderAdapter. Without a url the row has no link button; onDownload is
 * attached even when supported is false, but the disabled button keeps it from firing.
 */
class WebViewSource(
    val name: String,
    val source: String,
    val supported: Boolean,
    val url: String?,
    val onDownload: View.OnClickListener
)
