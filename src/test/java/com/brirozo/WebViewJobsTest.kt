/*
 * Acts as the browser engine against the clients that the activity installs on its WebView,
 * calling WebViewClient and WebChromeClient callbacks by hand and reading back the views, intents,
 * dialogs and script evaluations they cause. Each test launches one activity through lazy
 * properties, and webView blocks until the startup page has loaded, so the callbacks never race
 * the first load. Script calls are answered by invoking the last evaluation callback. New windows
 * are built through a WebViewTransport, as the engine would do, so the app's own routing decides
 * where each one ends up.
 */
package com.brirozo

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration

/** Jobs 2 to 11: the test plays the browser engine through the clients that the app installed. */
@RunWith(RobolectricTestRunner::class)
class WebViewJobsTest {
    private val base = "https://${TestSite.HOST}"
    private val controller by lazy { TestSite.launch() }
    private val activity by lazy { controller.get() }
    private val webView by lazy { TestSite.webViewOf(activity).also { view -> TestSite.await { shadowOf(view).lastLoadedUrl != null } } }
    private val client get() = shadowOf(webView).webViewClient
    private val chrome get() = shadowOf(webView).webChromeClient
    private val gif get() = activity.findViewById<View>(R.id.gifContainer)!!
    private val message get() = activity.findViewById<View>(R.id.loadingMessage)!!
    private val overlay get() = activity.findViewById<android.view.ViewGroup>(R.id.mainOverlayContainer)!!

    private fun setOnline(online: Boolean) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network is how offline is set up; online means a connected Wi-Fi network.
        shadowOf(manager).setActiveNetworkInfo(if (!online) null else ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    }

    /** Asks for a new window as the page's window.open does; returns the child view. */
    private fun openWindow(chromeClient: WebChromeClient, parent: WebView, url: String): WebView {
        val transport = parent.WebViewTransport()
        chromeClient.onCreateWindow(parent, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        // Fails with a NullPointerException if onCreateWindow did not put a view into the
        // transport.
        val child = transport.webView!!
        // about:blank comes first, as a window.open call produces, and only the second start
        // carries the target URL.
        shadowOf(child).webViewClient.onPageStarted(child, "about:blank", null)
        shadowOf(child).webViewClient.onPageStarted(child, url, null)
        // The child starts with a UrlCapturingWebViewClient; waiting until that client is replaced
        // lets the app finish routing the window before the test looks.
        TestSite.await { shadowOf(child).webViewClient !is UrlCapturingWebViewClient }
        shadowOf(Looper.getMainLooper()).idle()
        return child
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call sees only intents started
     * since the previous call; any intent other than ACTION_VIEW counts as no browser.
     */
    private fun browserOpened(): Intent? = shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }

    /**
     * Idles first so that the evaluation is issued, answers it with result, then idles again so
     * the app's reaction to the answer runs.
     */
    private fun answerPage(result: String) {
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(result)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun offlineWaitShowsMessageThenLoadsStartAndHeldLink() {
        setOnline(false)
        val view = TestSite.webViewOf(activity)
        // While offline, the loading message and the GIF show and nothing is loaded.
        TestSite.await { message.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, gif.visibility)
        assertNull(shadowOf(view).lastLoadedUrl)
        setOnline(true)
        TestSite.await { shadowOf(view).lastLoadedUrl != null }
        assertEquals("$base/signup", shadowOf(view).lastLoadedUrl)
        // Back online, the start page loads and the message becomes INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, message.visibility)

        setOnline(false)
        // Offline, a tapped link is intercepted and held: the last loaded URL stays the start page
        // until the network returns, and then the held link loads.
        assertTrue(client.shouldOverrideUrlLoading(view, "$base/plans"))
        assertEquals("$base/signup", shadowOf(view).lastLoadedUrl)
        setOnline(true)
        TestSite.await { shadowOf(view).lastLoadedUrl == "$base/plans" }
    }

    @Test
    fun loadingViewHidesAtEightyPercentAndOnPageFinished() {
        // The threshold is 80: at 79 the GIF stays visible, at 80 it becomes GONE.
        chrome.onProgressChanged(webView, 79)
        assertEquals(View.VISIBLE, gif.visibility)
        chrome.onProgressChanged(webView, 80)
        assertEquals(View.GONE, gif.visibility)
        // Shown again, so that onPageFinished is seen to hide it on its own.
        activity.loadingGif.setVisible(true)
        client.onPageFinished(webView, "$base/signup")
        assertEquals(View.GONE, gif.visibility)
    }

    @Test
    fun loginAtExactBaseUrlIsRememberedAndNextStartOpensLogin() {
        // Finishing on the base URL with its trailing slash sets hadSuccessfulLogin in the
        // preferences, and a later launch then opens /login instead of /signup.
        client.onPageFinished(webView, "$base/")
        val preferences = activity.getSharedPreferences(BriroZoActivity.preferencesFile, Context.MODE_PRIVATE)
        assertTrue(preferences.getBoolean("hadSuccessfulLogin", false))
        val next = TestSite.webViewOf(TestSite.launch().get())
        TestSite.await { shadowOf(next).lastLoadedUrl != null }
        assertEquals("$base/login", shadowOf(next).lastLoadedUrl)
    }

    @Test
    fun onlyTheExactBaseUrlCountsAsLogin() {
        // A query, another path and the base without its slash must all be rejected as a login.
        for (url in listOf("$base/?next=1", "$base/dashboard", base)) client.onPageFinished(webView, url)
        assertFalse(activity.hadSuccessfulLogin)
    }

    @Test
    fun trustedLinksLoadInPlaceOthersOpenInBrowser() {
        // A listed host returns false, so the WebView loads it itself and no browser intent goes
        // out; an unlisted host returns true and is handed to a VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://connect.garmin.com/signin"))
        assertNull(browserOpened())
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/page"))
        assertEquals("https://example.org/page", browserOpened()!!.dataString)
    }

    @Test
    fun newWindowsGoToBrowserOrOverlayByTarget() {
        // A window for an outside host goes to the browser, and its child view is destroyed.
        val external = openWindow(chrome, webView, "https://example.org/news")
        assertEquals("https://example.org/news", browserOpened()!!.dataString)
        assertTrue(shadowOf(external).wasDestroyCalled())

        // A site page that is not a provider path neither fills the overlay nor opens the browser.
        openWindow(chrome, webView, "$base/plans")
        assertEquals(0, overlay.childCount)
        assertNull(browserOpened())

        // A provider sign-in path on the site becomes the overlay's only child and makes the
        // overlay visible.
        val provider = openWindow(chrome, webView, "$base/auth/garmin?state=1")
        assertEquals(provider, overlay.getChildAt(0))
        assertEquals(View.VISIBLE, overlay.visibility)

        // A window opened from inside the overlay follows the same routing, through the child's
        // own chrome client.
        openWindow(shadowOf(provider).webChromeClient, provider, "https://example.org/terms")
        assertEquals("https://example.org/terms", browserOpened()!!.dataString)

        // Closing the window from its own page removes it from the overlay.
        shadowOf(provider).webChromeClient.onCloseWindow(provider)
        assertEquals(0, overlay.childCount)
    }

    @Test
    fun providerAuthOrConnectPagesAloneShowInOverlay() {
        // Expected result per path: two provider paths, one under /connect and one under /auth,
        // show in the overlay, while another /auth path and a /login path do not.
        val shown = mapOf("/connect/polar" to true, "/auth/wahoo" to true, "/auth/strava" to false, "/login/garmin" to false)
        for ((path, expected) in shown) {
            openWindow(chrome, webView, base + path)
            assertEquals(path, expected, overlay.childCount == 1)
            // Hiding between rounds empties the overlay, so childCount counts only this round's
            // window.
            activity.overlay.hide()
        }
    }

    @Test
    fun urlFilterTrustsListedHostsAndTheirSubdomainsOnly() {
        // Host matching ignores case and accepts both subdomains and the bare domain. A host that
        // only ends in the same letters, or that has another domain appended, is sent out, and so
        // is mailto. On one listed host, a groups path stays in place while a share path goes out.
        val overridden = mapOf(
            "https://M.Garmin.com/x" to false, "https://garmin.com" to false, "https://notgarmin.com/" to true,
            "https://garmin.com.evil.example/" to true, "mailto:coach@example.org" to true,
            "https://www.facebook.com/groups/1" to false, "https://www.facebook.com/sharer/sharer.php?u=1" to true)
        for ((url, expected) in overridden) assertEquals(url, expected, UrlFilter.shouldOverrideUrl(Uri.parse(url)))
    }

    @Test
    fun fullScreenVideoReplacesOverlayAndIsToldOnceWhenHidden() {
        var hidden = 0
        val video = View(activity)
        activity.overlay.show(View(activity))
        // The lambda plays the engine's custom view callback, and counting its calls shows how
        // often it is told.
        chrome.onShowCustomView(video) { hidden++ }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The custom view replaces whatever the overlay held before.
        assertEquals(video, overlay.getChildAt(0))
        assertEquals(View.VISIBLE, overlay.visibility)
        chrome.onHideCustomView()
        // Called twice: the second hide must neither call the callback again nor fail.
        chrome.onHideCustomView()
        assertEquals(0, overlay.childCount)
        assertEquals(1, hidden)
        // The chrome client is expected to supply a non-null video poster.
        assertNotNull(chrome.defaultVideoPoster)
    }

    @Test
    fun backHidesOverlayThenClosesModalThenGoesBackThenFinishes() {
        activity.overlay.show(View(activity))
        // First press: with an overlay shown, back only empties it.
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, overlay.childCount)

        // Robolectric's WebView takes no focus, so the ESC that the app sends is seen in its window.
        controller.windowFocusChanged(true)
        val keys = mutableListOf<Int>()
        val window = activity.window.callback
        activity.window.callback = object : android.view.Window.Callback by window {
            // Records keyCode * 10 + action, so ESC down is KEYCODE_ESCAPE * 10 and ESC up adds 1
            // (ACTION_UP); each event is then passed on to the real callback.
            override fun dispatchKeyEvent(event: KeyEvent) = keys.add(event.keyCode * 10 + event.action) && window.dispatchKeyEvent(event)
        }
        activity.onBackPressed()
        // A true answer from the page's script makes the app send one full ESC press, down then
        // up, and nothing else.
        answerPage("true")
        assertEquals(listOf(KeyEvent.KEYCODE_ESCAPE * 10, KeyEvent.KEYCODE_ESCAPE * 10 + 1), keys)

        shadowOf(webView).setCanGoBack(true)
        // With history and a false answer, back goes one step in the WebView and the activity
        // stays.
        activity.onBackPressed()
        answerPage("false")
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(webView).setCanGoBack(false)
        // Without history and with a false answer, the activity finishes.
        activity.onBackPressed()
        answerPage("false")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sslErrorsCancelAndSuuntoShowsDialogWhoseOkGoesBack() {
        var cancelled = 0
        val handler = object : SslErrorHandler() { override fun cancel() { cancelled++ } }
        val certificate = SslCertificate("a", "b", "c", "d")
        // Every SSL error is cancelled; for an ordinary host, no dialog is shown.
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, certificate, "https://example.org/"))
        assertEquals(1, cancelled)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // For this host the error is cancelled as well, and a dialog with the dedicated title and
        // text appears.
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, certificate, "https://www.suunto.com/x"))
        assertEquals(2, cancelled)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(activity.getString(R.string.suuntoSSLFailTitle), shadowOf(dialog).title)
        assertEquals(activity.getString(R.string.suuntoSSLFailText), shadowOf(dialog).message)
        shadowOf(webView).setCanGoBack(true)
        // OK runs the same script check as the back key; with history and a false answer, the
        // WebView goes back once.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        answerPage("false")
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }

    @Test
    fun pauseAndResumeReachTheWebViewAndWakeThePage() {
        // The callback from before the pause is kept, so a new evaluation after resume can be told
        // apart by identity.
        val before = shadowOf(webView).lastEvaluatedJavascriptCallback
        controller.pause()
        assertTrue(shadowOf(webView).wasOnPauseCalled())
        controller.resume()
        TestSite.await { shadowOf(webView).lastEvaluatedJavascriptCallback !== before }
        // Resume must evaluate a script that calls AppBridge.onWakeup().
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("AppBridge.onWakeup()"))
    }

    @Test
    fun webViewStateIsSavedAndRestored() {
        // The pushed history must survive recreate, so the restored WebView reports the pushed
        // page as its URL.
        shadowOf(webView).pushEntryToHistory("$base/plans/7")
        controller.recreate()
        val restored = TestSite.webViewOf(controller.get())
        TestSite.await { restored.url != null }
        assertEquals("$base/plans/7", restored.url)
    }
}
