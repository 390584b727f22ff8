/*
 * Shows the URL passed in the launching intent in a CoreWebView, with pull-to-refresh, a progress
 * bar and back navigation through web history. Link taps are checked against a fixed pattern of
 * userscript download URLs. A match is handed to UpdateScriptTask instead of being loaded, and
 * when that task calls back, the main activity is brought forward with a recreate flag and this
 * screen closes. The action bar shows the page title plus a trimmed copy of the current URL.
 */
package com.rennolia.betterxc.activity

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.addCallback
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.rennolia.betterxc.R
import com.rennolia.betterxc.task.UpdateScriptTask
import com.rennolia.betterxc.web.CoreWebView

class ExternalWebPageActivity : BaseActivity() {
    companion object {
        /**
         * Matches only whole URLs ending in better-xcloud.user.js, taken from raw-file paths or
         * release downloads on either of two hosts. The anchors at both ends reject any trailing
         * query string or fragment.
         */
        private val MAIN_SCRIPT_REGEX = "^https://github\\.com/example-dev/better-xcloud/(?:raw/(?:[^/]+/)*|releases/download/[^/]+/)better-xcloud\\.user\\.js$|^https://raw\\.githubusercontent\\.com/example-dev/better-xcloud/(?:[^/]+/)*better-xcloud\\.user\\.js\$".toRegex()
    }

    private lateinit var progressBar: LinearProgressIndicator
    private lateinit var laySwipeRefresh: SwipeRefreshLayout

    private lateinit var layWebView: FrameLayout
    private lateinit var webView: CoreWebView
    /**
     * Holds the starting URL, then is overwritten on each history update with the trimmed current
     * URL that the title callback shows as the subtitle.
     */
    private var webViewUrl: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_external_browser)

        setSupportActionBar(findViewById(R.id.toolbar))
        webViewUrl = intent.getStringExtra("url") ?: "about:blank"

        supportActionBar?.apply {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        laySwipeRefresh = findViewById(R.id.lay_swipe_refresh)
        laySwipeRefresh.setOnRefreshListener {
            webView.reload()
        }
        // Pull-to-refresh may start only when the web view's startScrollY is zero; any other value
        // counts as the child still being able to scroll up.
        laySwipeRefresh.setOnChildScrollUpCallback { _, _ ->
            webView.startScrollY != 0
        }

        layWebView = findViewById(R.id.lay_webview)

        setupWebView()

        // Back first walks the web view's history, and closes the screen only once there is
        // nothing left to go back to.
        onBackPressedDispatcher.addCallback {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                finish()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        webView.destroy()
        layWebView.removeAllViews()
    }

    private fun setupWebView() {
        progressBar = findViewById(R.id.progress_bar)
        webView = CoreWebView(this)
        webView.setup()

        webView.webViewClient = MyWebViewClient()
        webView.webChromeClient = MyWebChromeClient()

        layWebView.addView(webView)

        webView.loadUrl(webViewUrl)
    }

    inner class MyWebChromeClient : WebChromeClient() {
        override fun onReceivedTitle(view: WebView?, pageTitle: String?) {
            super.onReceivedTitle(view, pageTitle)

            supportActionBar?.apply {
                this.title = pageTitle
                this.subtitle = webViewUrl
            }
        }
    }

    inner class MyWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            // Returning true stops the web view from opening the script URL itself; every other
            // URL returns false and loads normally.
            if (MAIN_SCRIPT_REGEX.matches(url)) {
                UpdateScriptTask.run(this@ExternalWebPageActivity, url) {
                    val intent = Intent(this@ExternalWebPageActivity.baseContext, MainActivity::class.java).apply {
                        // CLEAR_TOP together with SINGLE_TOP reuses an existing main activity and
                        // closes the screens above it, so that activity receives this intent with
                        // recreate set instead of a new instance starting.
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
                        putExtra("recreate", true)
                    }

                    startActivity(intent)
                    finish()
                }

                return true
            }

            return false
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            laySwipeRefresh.isRefreshing = false
            // A new page stops any running refresh spinner and resets the bar to zero before
            // showing it.
            progressBar.progress = 0
            progressBar.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            progressBar.visibility = View.GONE
            progressBar.progress = 0
        }

        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            super.doUpdateVisitedHistory(view, url, isReload)
            if (url == null) {
                return
            }

            var pureUrl = url
            if (pureUrl.startsWith("https://www.xbox.com")) {
                // The matched prefix is 20 characters long, so cutting at index 26 also drops the
                // six characters after it. The next line then removes the first '#' and everything
                // after it.
                pureUrl = pureUrl.substring(26)
            }

            webViewUrl = pureUrl.substringBefore("#")
        }
    }
}
