/*
 * Hosts one full-screen WebView that loads the app's site and links it to Android in both
 * directions. The page calls this activity's annotated methods through window.AppBridge to get
 * build info, a Google server auth code or a sign-out, and the activity calls the page's own
 * AppBridge hooks to check for an open modal and to wake the page up. On startup the layout is
 * inflated and the WebView is added at index 0 of the main frame. A main-scope coroutine then sets
 * up clients and settings, waits until the start URL answers, and restores saved state or loads a
 * start URL. Sign-in and download flows each keep pending state in fields across an activity
 * result or a permission result.
 */
package com.brirozo

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.inputmethod.BaseInputConnection
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Task
import com.brirozo.UrlFilter.isNetworkConnected
import com.brirozo.UrlFilter.logMessage
import com.brirozo.databinding.ActivityBriroZoBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Acts as its own CoroutineScope by delegating to MainScope, so each bare launch runs on the main
 * thread and is cancelled when onDestroy cancels the scope.
 */
class BriroZoActivity : AppCompatActivity(), CoroutineScope {
    private lateinit var binding: ActivityBriroZoBinding
    private val scope = MainScope()
    override val coroutineContext: CoroutineContext get() = scope.coroutineContext
    /**
     * This default-options client asks only for email and is used only by signOutGoogle; getCode
     * builds its own client that also requests a server auth code.
     */
    private val googleSignInClientLazy = lazy {
        GoogleSignIn.getClient ( this, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build() )
    }
    private val googleSignInClient: GoogleSignInClient by googleSignInClientLazy
    /**
     * loadingGif and overlay read binding, so they must not be touched before onCreate inflates
     * it.
     */
    private val loadingGifLazy = lazy { LoadingGifController(binding.gifContainer) }
    val loadingGif: LoadingGifController by loadingGifLazy
    private val overlayLazy = lazy { OverlayController(binding.mainOverlayContainer) }
    val overlay: OverlayController by overlayLazy
    private val preferencesLazy = lazy { applicationContext.getSharedPreferences(preferencesFile, Context.MODE_PRIVATE)!! }
    private val preferences: SharedPreferences by preferencesLazy
    private val connectivityManagerLazy = lazy { applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
    private val connectivityManager: ConnectivityManager by connectivityManagerLazy
    private val webViewStateKey = "webViewState"
    /**
     * Read fresh on each access as child 0 of mainFrame, so addWebView must run first, and any
     * other view later inserted at index 0 would break this cast.
     */
    private val webView get() = mainFrame.getChildAt(0) as WebView
    private val mainFrame get() = binding.mainFrame
    /**
     * Holds one download deferred until storage permission is granted; a newer request replaces an
     * unfinished one.
     */
    private var pendingDownload : (() -> Unit)? = null
    /**
     * Decides between the login and signup start paths in buildStartUrl; commit writes
     * synchronously, so the flag is on disk before the setter returns.
     */
    var hadSuccessfulLogin:Boolean
        get() = preferences.getBoolean("hadSuccessfulLogin", false)
        set(value) {
            with (preferences.edit()) {
                putBoolean("hadSuccessfulLogin", value)
                commit()
            }
        }
    /**
     * When the launcher mipmap cannot be decoded as a bitmap, decodeResource returns null and the
     * foreground drawable is rendered at 400x400 instead.
     */
    private val posterBitmapLazy = lazy {
        BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
            ?: ResourcesCompat.getDrawable(resources, R.drawable.ic_launcher_foreground, theme)!!.toBitmap(400,400)
    }
    val videoPosterBitmap by posterBitmapLazy
    private val webClients = CombiWebController(this)

    /**
     * True only for API 23 through 28. For example, API 28 gives true and API 29 gives false, so
     * on 29 and above downloads start without a permission request.
     */
    private fun isNeedStoragePermission() : Boolean
    {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
    }

    private fun hasStoragePermission() : Boolean
    {
        return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code separates the sign-in result from other activity results.
        if (requestCode == signInRequestCode) {
            // A re-created activity holds no callback: the old one answered its caller when destroyed.
            val callback = signInCallback ?: return logMessage("Handling google account activity result without action")
            // The callback and client are cleared before handling so that a retry inside
            // handleSignInResult can store fresh ones.
            signInCallback = null
            val client = signInClient ?: throw IllegalStateException("Handling google account activity result without client")
            signInClient = null
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            // tryAgain is false here, so a failed interactive attempt ends with a null answer
            // instead of reopening the account picker.
            handleSignInResult(client, task, false, callback)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        logMessage("ON CREATE")
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        binding = ActivityBriroZoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The WebView must exist before the coroutine below runs, because initializeMainWebView
        // reads it through the webView getter.
        addWebView()

        // Initialization suspends while waiting for the network, so it runs as a coroutine and
        // onCreate returns at once.
        launch {
            initializeMainWebView(savedInstanceState)
        }

        // Reading the property forces the lazy decode now, so the poster is ready before its first
        // use.
        videoPosterBitmap
    }

    @SuppressLint("SetJavaScriptEnabled")
    suspend fun initializeMainWebView(savedInstanceState: Bundle?) {
        WebView.setWebContentsDebuggingEnabled(false)
        webView.webViewClient = webClients.createWebViewClient()
        webView.webChromeClient = webClients.createChromeClient()
        with(webView.settings) {
            domStorageEnabled = true
            javaScriptEnabled = true
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
        }
        webView.setDownloadListener {
                url, userAgent, contentDisposition, mimetype, contentLength ->
            onDownloadRequested(url, userAgent, contentDisposition, mimetype, contentLength)
        }
        // Exposes only this activity's @JavascriptInterface methods to the page as
        // window.AppBridge; the isModalOpen and onWakeup hooks called from Kotlin are page-side
        // members of the same object, and their presence is checked in the JS snippets.
        webView.addJavascriptInterface(this@BriroZoActivity, "AppBridge")
        // No page loads until the start URL is reachable, and a restored page also waits for this.
        waitForInternetAvailability()
        if (savedInstanceState != null) {
            // The !! relies on onSaveInstanceState always storing this bundle whenever saved state
            // exists.
            webView.restoreState(savedInstanceState.getBundle(webViewStateKey)!!)
        } else {
            webView.loadUrl(buildStartUrl())
        }
        logMessage("requested initial url load (or state restore)")
    }

    /**
     * Each failed check shows the loading gif and sleeps 1 s. Because a check can spend up to 1.5
     * s connecting, one round takes roughly 1 to 2.5 s. If the first check succeeds, the gif is
     * only set hidden.
     */
    suspend fun waitForInternetAvailability() {
        while (!isOnlineAsync()) {
            loadingGif.setVisible(true)
            delay(1000)
        }
        logMessage("Internet now available")
        loadingGif.setVisible(false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView's history in a nested bundle under webViewStateKey, which
        // initializeMainWebView reads back.
        outState.putBundle(webViewStateKey,  Bundle().also { webView.saveState(it) } )
        logMessage("saved instance state")
    }

    /**
     * A path in the launching intent's data wins. Otherwise the stored login flag picks a suffix.
     * For example, with no intent data and the flag true, the result is base_url followed by
     * login_url_suffix.
     */
    private fun buildStartUrl(): String {
        val basePath = getString(R.string.base_url)
        val startPath =
            intent.data?.path
                ?: if (hadSuccessfulLogin) getString(R.string.login_url_suffix)
                else getString(R.string.signup_url_suffix)
        val url = basePath + startPath
        return url
    }

    override fun onDestroy() {
        logMessage("ON DESTROY")
        super.onDestroy()
        // A sign-in still waiting for the account picker answers null, so the bridge call it blocks returns.
        signInCallback?.invoke(null)
        signInCallback = null
        // Cancelling the scope stops pending coroutines such as the network wait and wakeupJS.
        scope.cancel()
    }

    override fun onStart() {
        logMessage("ON START")
        super.onStart()
    }

    override fun onResume() {
        logMessage("ON RESUME")
        webView.resumeTimers()
        webView.onResume()
        // The wake-up runs as a coroutine because it may poll for connectivity before notifying
        // the page.
        launch { wakeupJS() }
        super.onResume()
    }

    override fun onRestart() {
        logMessage("ON RESTART")
        super.onRestart()
    }

    override fun onPause() {
        logMessage("ON PAUSE")
        webView.onPause()
        webView.pauseTimers()
        super.onPause()
    }

    override fun onStop() {
        logMessage("ON STOP")
        super.onStop()
    }

    /**
     * Blocks the calling thread until the check finishes, which can include the 1.5 s connect
     * timeout.
     */
    fun isOnline(): Boolean = runBlocking { isOnlineAsync() }

    suspend fun isOnlineAsync(): Boolean
    {
        // The cheap system connectivity check runs first, so no I/O is attempted when no network
        // is reported.
        if (!isNetworkConnected(connectivityManager)) {
            return false
        }
        val url = URL(buildStartUrl())
        // Only a TCP and TLS connect is attempted, with no request body read. Any server that
        // accepts the connection therefore counts as online, whatever status it would return. An
        // IOException, including a timeout, counts as offline.
        return withContext(Dispatchers.IO) {
            try {
                val urlc = url.openConnection()
                urlc.connectTimeout = 1500
                urlc.connect()
                // HttpsURLConnection extends HttpURLConnection, so the first branch also matches
                // HTTPS connections.
                when (urlc) {
                    is HttpURLConnection -> urlc.disconnect()
                    is HttpsURLConnection -> urlc.disconnect()
                }
                true
            } catch (e: IOException) {
                logMessage("Detecting not online because $e")
                false
            }
        }
    }

    /**
     * Discards evaluateJavascript results where the page's return value is not needed.
     */
    private fun ignoreResult(s:String) {
    }

    /**
     * evaluateJavascript returns a JSON-encoded string. toBoolean gives true only for "true",
     * ignoring case, so "false", "null" or a missing hook all give false.
     */
    suspend fun isModalOpen(): Boolean = suspendCoroutine { cont ->
        val js = "if(window.AppBridge.isModalOpen) window.AppBridge.isModalOpen(); else false;"
        webView.evaluateJavascript(js) {
            cont.resumeWith(
                runCatching {
                    logMessage("got open: $it")
                    it.toBoolean()
                }
            )
        }
    }

    override fun onBackPressed() {
        // Back handling runs in a coroutine because the modal check suspends. It tries, in order:
        // close the overlay, close a page modal, go back in history, then the default action.
        launch {
            if(overlay.hasChild()) {
                overlay.hide()
                return@launch
            }
            val open = isModalOpen()
            if (open) {
                // Send ESC to the page so it closes its open modal
                val inputConnection = BaseInputConnection(webView, true)
                inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE))
                inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE))
            } else {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    super.onBackPressed()
                }
            }
        }
    }

    suspend fun wakeupJS() {
        logMessage("waiting for connect after wakeup")
        // Waits only for system connectivity, not server reachability, and stops early if the
        // scope is cancelled.
        while (coroutineContext.isActive && !isNetworkConnected(connectivityManager)) {
            logMessage("still waiting")
            delay(1000)
        }
        // A null url means no page has loaded yet, so there is no page hook to call.
        if(isNetworkConnected(connectivityManager) && webView.url != null) {
            logMessage("calling onWakeup")
            val js = "if(window.AppBridge.onWakeup) window.AppBridge.onWakeup();"
            webView.evaluateJavascript(js, this::ignoreResult)
        }
    }

    /**
     * Only these three codes make a failed silent sign-in fall back to the interactive account
     * picker.
     */
    private fun isRetryableSignInError(errorCode: Int): Boolean {
        return errorCode == CommonStatusCodes.SIGN_IN_REQUIRED
                || errorCode == CommonStatusCodes.INVALID_ACCOUNT
                || errorCode == GoogleSignInStatusCodes.SIGN_IN_FAILED
    }

    /**
     * Building the WebView with the activity context can throw Resources.NotFoundException; in
     * that case it is built with the application context.
     */
    private fun addWebView() {
        val webView =
            try {
                WebView(this)
            } catch (e: Resources.NotFoundException) {
               logMessage("Failed to create web view with resource exception -> retry with app context")
                WebView(this.applicationContext)
            }
        webView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Index 0 keeps the WebView beneath the frame's other children and is the index the
        // webView getter reads.
        mainFrame.addView(webView, 0)
    }

    /**
     * Only one pending sign-in is tracked. A second call overwrites the stored callback, and
     * onActivityResult finishes only the latest one.
     */
    private fun startSignIn(client:GoogleSignInClient,callback: (ok:GoogleSignInAccount?) -> Unit) {
        signInCallback = callback
        signInClient = client
        val signInIntent = client.getSignInIntent()
        startActivityForResult(signInIntent, signInRequestCode)
    }

    private var signInCallback: ((ok:GoogleSignInAccount?) -> Unit)? = null
    private var signInClient: GoogleSignInClient? = null

    /**
     * There are three outcomes. Success passes the account. A retryable ApiException with tryAgain
     * set starts the picker, and onActivityResult answers later. Any other failure, including a
     * null result caught by the Throwable branch, passes null.
     */
    private fun handleSignInResult(client: GoogleSignInClient, completedTask: Task<GoogleSignInAccount>, tryAgain:Boolean, callback: (ok:GoogleSignInAccount?) -> Unit) {
        try {
            val account = completedTask.getResult(ApiException::class.java)!!
            logAccount(account)
            callback(account)
        } catch (e: ApiException) {
            if ( tryAgain && isRetryableSignInError(e.statusCode)) {
                startSignIn(client, callback)
            } else {
                Log.w("PPA", "handle signInResult failure, code=" + e.statusCode + " " + GoogleSignInStatusCodes.getStatusCodeString(e.statusCode))
                callback(null)
            }
        } catch(_: Throwable) {
            callback(null)
        }
    }

    /**
     * Logs only whether a server auth code arrived, never its value.
     */
    private fun logAccount(account: GoogleSignInAccount?) {
        logMessage("got account $account")
        if (account != null) {
            logMessage("name ${account.displayName}")
            logMessage("email ${account.email}")
        }
        account?.let {
            logMessage("server auth code ${if (it.serverAuthCode != null) "received" else "missing"}")
        }
    }

    /**
     * Returns a fixed JSON object in which only the API level and release string are read at
     * runtime.
     */
    @JavascriptInterface
    fun getAppBuildConfig(): String {
        return """
		{
			"debug": false,
			"applicationID": "com.brirozo",
			"buildType": "release",
			"flavor": "production",
			"versionCode": 16,
			"versionName": "1.2",
			"androidAPI": ${Build.VERSION.SDK_INT},
			"androidVersion": "${Build.VERSION.RELEASE}"
		}
	"""
    }

    /**
     * Runs on a WebView bridge thread, which runBlocking holds until getCode resumes. Task
     * listeners without an executor run on the main thread, so the main thread stays free to
     * deliver the answer. A sign-in that needs the picker keeps this call waiting until the picker
     * returns or onDestroy answers null.
     */
    @JavascriptInterface
    fun getGoogleServerCode(clientID : String) : String?
    {
        logMessage("got getGoogleServerCode JS request with client id $clientID")
        return runBlocking { getCode(clientID) }
    }

    @JavascriptInterface
    fun signOutGoogle() {
        logMessage("got signOutGoogle JS request")
        googleSignInClient.signOut()
    }

    /**
     * Tries a silent sign-in first with tryAgain set. The continuation resumes through the
     * callback with the account's server auth code, or null on failure.
     */
    suspend fun getCode(clientId : String) : String? = suspendCoroutine { retVal ->
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestServerAuthCode(clientId).build()
        val client = GoogleSignIn.getClient(this, options)
        client.silentSignIn().addOnCompleteListener { completedTask ->
            handleSignInResult(client, completedTask, true) {
                retVal.resume(it?.serverAuthCode)
            }
        }
    }

    private fun onDownloadRequested(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimetype: String,
        contentLength: Long
    ) {
        // The closure clears itself after running so that a later permission result cannot start
        // the same download again.
        pendingDownload = {
            startDownload(contentDisposition, url, mimetype)
            pendingDownload = null
        }
        // When permission is needed but missing, the download waits for onRequestPermissionsResult
        // instead of starting now.
        if (isNeedStoragePermission() && !hasStoragePermission()) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), storagePermissionRequestCode
            )
            return
        }
        pendingDownload?.invoke()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // A denial leaves pendingDownload set until the next download request replaces it.
        if (requestCode == storagePermissionRequestCode && hasStoragePermission() && pendingDownload != null) {
            pendingDownload!!.invoke()
        } else {
            logMessage("Can't download after permission result $requestCode ${permissions.contentToString()} ${grantResults.contentToString()}")
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun startDownload(
        contentDisposition: String,
        url: String,
        mimetype: String
    ) {
        // The fixed name is used only when Content-Disposition is blank; otherwise URLUtil guesses
        // a name from the URL, header and MIME type.
        var fileName = "Workout.zwo"
        if (contentDisposition.isNotBlank()) {
            fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
        }
        // The WebView's cookies for this URL are forwarded so the DownloadManager request carries
        // the page's session.
        val cookies = CookieManager.getInstance().getCookie(url)
        val req = DownloadManager.Request(Uri.parse(url))
        req.allowScanningByMediaScanner()
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        req.setDescription("Zwift Workout by BriroZo")
        req.setTitle(fileName)
        req.addRequestHeader("Cookie", cookies)
        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadManager.enqueue(req)

    }


    /**
     * The two request codes let onActivityResult and onRequestPermissionsResult recognize their
     * own results, and preferencesFile names the SharedPreferences file holding the login flag.
     */
    companion object {
        const val signInRequestCode = 7
        const val storagePermissionRequestCode = 8
        const val preferencesFile = "perfectPreferences"
    }
}
