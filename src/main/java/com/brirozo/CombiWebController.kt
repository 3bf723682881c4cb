/*
 * Connects an activity that hosts a WebView to the WebView's callbacks, using the activity's
 * overlay, loading indicator, login flag and network helpers. Its handler methods take the
 * arguments of WebViewClient and WebChromeClient callbacks, and the two bridge factories pass this
 * controller on. When a page opens a new window, a child WebView is attached to the framework's
 * transport message. A coroutine then waits until UrlCapturingWebViewClient reports the child's
 * first real URL. After that, the child is either shown in the overlay or destroyed and the URL
 * handed to an external app.
 */
package com.brirozo

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Message
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import com.brirozo.UrlFilter.logMessage
import com.brirozo.UrlFilter.shouldOverrideUrl
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own: login status, overlay and loading indicator all live on the activity,
 * so several instances act on the same state.
 */
class CombiWebController(private val activity: BriroZoActivity) {
    private fun openInBrowser(uri: Uri) {
        // ACTION_VIEW lets the system pick which installed app handles the URI.
        val intent = Intent(Intent.ACTION_VIEW, uri)
        activity.startActivity(intent)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(): WebView {
        val res = WebView(activity)
        res.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        res.settings.apply {
            domStorageEnabled = true
            javaScriptEnabled = true
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
        }
        return res
    }

    // Confirming the SSL failure dialog goes back to the previous page
    private fun goBackOnDialogOk(dialog: DialogInterface, which: Int) {
        // The dialog and which arguments are unused; the parameters only exist so the method fits
        // DialogInterface.OnClickListener as a function reference.
        activity.onBackPressed()
    }

    private fun attachClients(view: WebView) {
        // Uses a fresh controller on the same activity, which behaves the same because all shared
        // state is on the activity.
        view.webViewClient = CombiWebController(activity).createWebViewClient()
        view.webChromeClient = object : WebChromeClient() {
            override fun onCloseWindow(window: WebView?) {
                logMessage("closing overlay tab")
                activity.overlay.hide()
            }

            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message
            ): Boolean {
                logMessage("Creating window in overlay window -> opening external")
                // UNDISPATCHED runs the coroutine at once, up to its first suspension, so the
                // transport message is already sent before onCreateWindow returns.
                activity.launch(start = CoroutineStart.UNDISPATCHED) {
                    // Windows opened from inside a child view skip both URL checks and always go
                    // to an external app.
                    val (view, targetUrl) = createChildWebView(resultMsg)
                    view.stopLoading()
                    view.destroy()
                    openInBrowser(targetUrl)
                }
                // Returning true tells WebView that a window is being created through resultMsg.
                return true
            }
        }
    }

    fun getPosterBitmap() = activity.videoPosterBitmap

    fun createChromeClient(): WebChromeClient {
        return ChromeClientBridge(this)
    }

    fun createWebViewClient(): WebViewClient {
        return WebViewClientBridge(this)
    }

    /**
     * Order matters: extractUrlFromWindow installs the capturing client, and attachClients only
     * runs after it resumes, replacing that client so later loads use the normal one.
     */
    suspend fun createChildWebView(resultMsg: Message): Pair<WebView, Uri> {
        val res = createWebView()
        val targetUrl = extractUrlFromWindow(res, resultMsg)
        attachClients(res)
        return Pair(res, targetUrl)
    }

    /**
     * If the child never starts a page or resource other than about:blank, this call stays
     * suspended.
     */
    suspend fun extractUrlFromWindow(view: WebView, resultMsg: Message): Uri = suspendCoroutine { cont ->
        logMessage("Sending message to view for url extraction")
        view.webViewClient = UrlCapturingWebViewClient(cont)
        (resultMsg.obj as WebView.WebViewTransport).webView = view
        resultMsg.sendToTarget()
        logMessage("Sent new view a message")
    }

    fun handleCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        logMessage("onCreateWindow")
        activity.launch(start = CoroutineStart.UNDISPATCHED) {
            logMessage("launched coroutine")
            val (newView, targetUrl) = createChildWebView(resultMsg)
            logMessage("extracted url target for window creation: $targetUrl")
            if (shouldOverrideUrl(targetUrl)) {
                newView.stopLoading()
                newView.destroy()
                openInBrowser(targetUrl)
            } else {
                // The new window is only shown for auth/connect pages of these providers.
                val okPrefixes =
                    listOf("garmin", "polar", "facebook", "suunto", "apple", "wahoo")
                // Matching uses a substring anywhere in the URL. For example, ".../auth/garmin?x"
                // or ".../connect/polar" shows the overlay, while ".../login" destroys the child
                // without showing anything.
                val visible = okPrefixes.any {
                    targetUrl.toString().let { s ->
                        s.contains("/auth/$it") || s.contains("/connect/$it")
                    }
                }
                logMessage("new view is visible: $visible based on $targetUrl")
                if (visible) {
                    activity.overlay.show(newView)
                } else {
                    newView.stopLoading()
                    newView.destroy()
                }
                logMessage("added view")
            }
        }
        // Because of UNDISPATCHED, this log runs only after the coroutine has first suspended.
        logMessage("got window create dialog: $isDialog usergesture: $isUserGesture resultmsg: $resultMsg")
        return true
    }

    fun hideOverlay() {
        activity.overlay.hide()
    }

    fun onPageFinished(view: WebView, url: String) {
        logMessage("finished page $url")
        activity.loadingGif.hide()
        // The URL must equal the base_url string plus "/" exactly, so "<base_url>/?q" or
        // "<base_url>" does not count. The flag is set only once.
        if (!activity.hadSuccessfulLogin && url == "${activity.getString(R.string.base_url)}/") {
            activity.hadSuccessfulLogin = true
            logMessage("recognized finished page $url as successful login")
        }
    }

    fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        logMessage("started page $url")
    }

    fun onProgressChanged(view: WebView?, newProgress: Int) {
        // Called repeatedly, so every update at 80 or above hides the indicator again, even before
        // the page has finished.
        if (newProgress >= 80) {
            logMessage("got progress $newProgress, hiding loading gif")
            activity.loadingGif.hide()
        }
    }

    fun onShowCustomView(view: View, viewCallback: WebChromeClient.CustomViewCallback) {
        activity.overlay.show(view) {
            // Runs when the overlay hides this view, so WebView learns that the fullscreen custom
            // view has ended.
            viewCallback.onCustomViewHidden()
        }
    }

    fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        val url = error.url
        // Any URL containing "suunto.com" gets the dialog, whose OK navigates back. Other SSL
        // errors fail silently.
        if (url.contains("suunto.com")) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(activity.applicationContext.getString(R.string.suuntoSSLFailTitle))
            builder.setMessage(activity.applicationContext.getString(R.string.suuntoSSLFailText))
            builder.setPositiveButton("OK", ::goBackOnDialogOk)
            builder.create().show()
        }
        // Every SSL error cancels the load, whether or not the dialog is shown.
        handler.cancel()
    }

    fun shouldOverrideUrl(view: WebView, url: Uri): Boolean {
        // With one argument, this resolves to the imported UrlFilter.shouldOverrideUrl, not to
        // this overload.
        if (shouldOverrideUrl(url)) {
            logMessage("Aborting load of $url and opening external window")
            val intent = Intent(Intent.ACTION_VIEW, url)
            activity.startActivity(intent)
            return true
        }
        if (activity.isOnline()) {
            return false
        } else {
            activity.launch {
                activity.waitForInternetAvailability()
                view.loadUrl(url.toString())
            }
            return true
        }
    }
}
