/*
 * Shows one list row per WebViewSource from an array that is fixed at construction, so the item
 * count is simply its size. Each bind fills the name and source text and sets up the download
 * button from the item's supported flag. It shows the link button only when the item has a URL.
 */
package com.rennolia.betterxc.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.rennolia.betterxc.R
import com.rennolia.betterxc.util.Utils

class WebViewDownloaderAdapter(
    private val context: Context,
    private val values: Array<WebViewSource>
) : RecyclerView.Adapter<WebViewDownloaderAdapter.ViewHolder>() {
    /**
     * Looks up the four row views once per inflated row, so binding does not search the view tree
     * again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtName: TextView = view.findViewById(R.id.txt_webview_name)
        val txtSource: TextView = view.findViewById(R.id.txt_webview_source)
        val btnDownload: MaterialButton = view.findViewById(R.id.btn_download)
        val btnLink: MaterialButton = view.findViewById(R.id.btn_link)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_webview_download, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return values.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = values[position]
        holder.txtName.text = item.name
        holder.txtSource.text = item.source
        // The listener is attached even for unsupported items; disabling the button below is what
        // stops those clicks.
        holder.btnDownload.setOnClickListener(item.onDownload)

        // Both branches set the enabled state and the text, because a recycled holder still
        // carries the previous row's values.
        if (item.supported) {
            holder.btnDownload.isEnabled = true
            holder.btnDownload.text = context.getString(R.string.download)
        } else {
            holder.btnDownload.isEnabled = false
            holder.btnDownload.text = context.getString(R.string.unsupported)
        }

        // The visibility is reset both ways for the same recycling reason. The URL listener is
        // only set when there is a URL to open.
        if (item.url == null) {
            holder.btnLink.visibility = View.GONE
        } else {
            holder.btnLink.visibility = View.VISIBLE
            holder.btnLink.setOnClickListener {
                Utils.openUrl(context, item.url, false)
            }
        }
    }
}
