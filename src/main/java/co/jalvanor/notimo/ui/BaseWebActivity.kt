package co.jalvanor.notimo.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import co.jalvanor.notimo.R
import co.jalvanor.util.AndroidUtil

/**
 * Shows the "extra.url" page under the "extra.title" title, with JavaScript per "extra.js". Only
 * links that start with a whitelisted address stay in the WebView; others open outside.
 */
open class BaseWebActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        // Without the extra the title is null.
        title = intent.getStringExtra("extra.title")

        val webView = findViewById<WebView>(R.id.web_view)
        // JavaScript stays off unless the starter passes true.
        webView.settings.javaScriptEnabled = intent.getBooleanExtra("extra.js", false)
        webView.webViewClient = WhitelistClient()
        webView.loadUrl(intent.getStringExtra("extra.url"))
    }

    /**
     * Empty by default, so every link opens outside; subclasses return the address prefixes to
     * keep inside.
     */
    open fun getWhitelistedUrls(): List<String> = emptyList()

    private inner class WhitelistClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (getWhitelistedUrls().any { url.startsWith(it) }) {
                // Returning false lets the WebView load the link itself.
                return false
            }
            AndroidUtil.startActivitySafely(this@BaseWebActivity, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            // Returning true keeps the WebView on the current page once the link is handed to
            // another app.
            return true
        }
    }
}
