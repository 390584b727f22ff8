/*
 * Hosts an in-app browser in a Material bottom sheet dialog. The FrameLayout inflates its own
 * layout, wraps a CoreWebView and becomes the dialog's content. Callers set a home URL and then
 * call loadUrl, which expands and shows the sheet; destroy dismisses it and tears down the
 * WebView. The two inner clients push page events into the shared toolbar, progress bar and
 * webViewUrl state. updateMenuItems keeps the back and forward buttons in step with the WebView
 * history.
 */
package com.rennolia.betterxc.web

import android.graphics.Bitmap
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.rennolia.betterxc.R
import com.rennolia.betterxc.util.Utils

class WebViewBottomSheet(
    activity: AppCompatActivity,
) : FrameLayout(activity) {
    private lateinit var webView: CoreWebView
    private lateinit var layWebView: FrameLayout
    private lateinit var progressBar: LinearProgressIndicator

    private var homeUrl: String = ""

    private val bottomSheetDialog = BottomSheetDialog(activity)
    private lateinit var actionBar: MaterialToolbar
    private lateinit var actionBack: MenuItem
    private lateinit var actionForward: MenuItem

    /**
     * Short page address shown as the toolbar subtitle. doUpdateVisitedHistory writes it and
     * onReceivedTitle reads it, so the subtitle reflects the last history update.
     */
    private var webViewUrl = ""

    init {
        val view = inflate(activity, R.layout.bottom_sheet_webview, this)

        layWebView = view.findViewById(R.id.lay_webview)
        progressBar = view.findViewById(R.id.progress_bar)

        webView = CoreWebView(activity).apply {
            setup()
            webViewClient = MyWebViewClient()
            webChromeClient = MyWebChromeClient()
        }

        setupBottomSheetBehaviour()

        layWebView.addView(webView)

        bottomSheetDialog.setContentView(this)

        // Handle back
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back presses walk the web history first.
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    // With no web history left, the sheet's own back handling runs. If it hides
                    // the sheet, the STATE_HIDDEN branch in setupBottomSheetBehaviour dismisses
                    // the dialog.
                    bottomSheetDialog.behavior.handleBackInvoked()
                }
            }
        }
        // Registered on the dialog's dispatcher with the activity as lifecycle owner, so the
        // callback is removed when the activity is destroyed.
        bottomSheetDialog.onBackPressedDispatcher.addCallback(activity, callback)

        // Setup action bar
        actionBar = view.findViewById<MaterialToolbar>(R.id.toolbar).apply {
            inflateMenu(R.menu.menu_bottom_sheet_webview)

            actionBack = menu.findItem(R.id.action_back)
            actionForward = menu.findItem(R.id.action_forward)

            setOnMenuItemClickListener { item ->
                val itemId = item.itemId

                // Every known item returns true to consume the click; unknown ids return false so
                // other handlers can act.
                return@setOnMenuItemClickListener if (itemId == R.id.action_home) {
                    webView.loadUrl(homeUrl)
                    true
                } else if (itemId == R.id.action_external) {
                    Utils.openUrl(this@WebViewBottomSheet.context, webView.url!!, true)
                    true
                } else if (itemId == R.id.action_back) {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    }

                    true
                } else if (itemId == R.id.action_forward) {
                    if (webView.canGoForward()) {
                        webView.goForward()
                    }

                    true
                } else if (itemId == R.id.action_refresh) {
                    webView.reload()
                    true
                } else {
                    false
                }
            }
        }
    }

    private fun updateMenuItems() {
        actionBack.isEnabled = webView.canGoBack()
        // 255 is fully opaque, so disabled arrows drawn at 100 look dimmed.
        actionBack.icon!!.alpha = if (actionBack.isEnabled) 255 else 100

        actionForward.isEnabled = webView.canGoForward()
        actionForward.icon!!.alpha = if (actionForward.isEnabled) 255 else 100
    }

    private fun setupBottomSheetBehaviour() {
        val behavior = bottomSheetDialog.behavior
        behavior.apply {
            // Turning off fit-to-contents allows a half-expanded state, and SAVE_NONE means no
            // sheet settings are restored after recreation.
            isFitToContents = false
            saveFlags = BottomSheetBehavior.SAVE_NONE
        }

        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // If a drag starts while the page is scrolled down, the sheet snaps back to
                // expanded, so the gesture is not used to collapse the sheet.
                if (
                    newState == BottomSheetBehavior.STATE_DRAGGING
                    && webView.scrollY > 0
                ) {
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                } else if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    // Hiding the sheet by swipe or back ends the dialog rather than leaving it
                    // hidden.
                    bottomSheetDialog.dismiss()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }

        })
    }

    fun loadUrl(url: String, override: Boolean) {
        // The state is set before show so the sheet opens fully expanded each time.
        bottomSheetDialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        bottomSheetDialog.show()

        // A page loads only when forced or when nothing has loaded yet. Otherwise the last page is
        // kept and a redraw is scheduled 100 ms later.
        if (override || webView.url == null) {
            webView.loadUrl(url)
        } else {
            webView.postInvalidateDelayed(100)
        }
    }

    fun setHomeUrl(url: String) {
        this.homeUrl = url
    }

    private fun dismiss() {
        bottomSheetDialog.dismiss()
    }

    /**
     * Dismisses first, then destroys the WebView before detaching it. The instance is not usable
     * afterwards because webView is never recreated.
     */
    fun destroy() {
        dismiss()

        webView.destroy()
        layWebView.removeAllViews()
    }

    inner class MyWebChromeClient : WebChromeClient() {
        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)

            actionBar.title = title
            // The subtitle uses the address from the latest history update, not the title
            // callback's own data.
            actionBar.subtitle = webViewUrl
        }
    }

    inner class MyWebViewClient : WebViewClient() {

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            // The bar stays indeterminate for the whole load because no progress callback updates
            // it.
            progressBar.apply {
                isIndeterminate = true
                visibility = View.VISIBLE
            }

            updateMenuItems()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            progressBar.apply {
                visibility = View.GONE
                // Resets progress so the next load starts from zero.
                setProgressCompat(0, false)
            }

            updateMenuItems()
        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            // Returning false lets the WebView open every link itself, inside the sheet.
            return false
        }

        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            super.doUpdateVisitedHistory(view, url, isReload)
            if (url == null) {
                return
            }

            var title = if (url.startsWith("https://www.trueachievements.com")) {
                url.substring(32)
            } else {
                url
            }

            // A root path or bare host shows the site name instead of "/" or a blank subtitle.
            if (title == "/" || title == "") {
                title = "trueachievements.com"
            }

            webViewUrl = title
            updateMenuItems()
        }
    }
}
