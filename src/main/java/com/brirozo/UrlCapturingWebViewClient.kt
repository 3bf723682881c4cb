/*
 * Used as a one-shot listener: it resumes the waiting coroutine with the first URL a child WebView
 * starts loading, skipping about:blank.
 */
package com.brirozo

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import com.brirozo.UrlFilter.logMessage
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class UrlCapturingWebViewClient(private val continuation: Continuation<Uri>) : WebViewClient() {
    /**
     * Prevents a second resume, which a Continuation rejects with an exception.
     */
    private var urlDelivered = false

    // Resumes with the first URL other than about:blank, only once
    private fun handlePageUrl(view: WebView, url: String) {
        logMessage("view has requested url $url, and ${view.url} or ${view.originalUrl}")
        if (url != "about:blank" && !urlDelivered) {
            urlDelivered = true
            continuation.resume(Uri.parse(url))
        } else {
            logMessage("Got blank page start, waiting for proper page")
        }
    }

    /**
     * Resource loads and page starts both feed the same check, so whichever first reports a real
     * URL wins.
     */
    override fun onLoadResource(view: WebView, url: String) = handlePageUrl(view, url)

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) =
        handlePageUrl(view, url)
}
