/*
 * Drives the activity's JavaScript bridge and download listener directly under Robolectric, as a
 * page and the WebView engine would. Each test launches the app against TestSite, takes the object
 * registered under the name AppBridge from the shadow WebView, and checks what it returns, logs or
 * starts. Downloads are read back from the shadow DownloadManager in the order they were enqueued.
 * The API 28 test overrides Build.VERSION.SDK_INT and restores it in finally.
 */
package com.brirozo

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.webkit.CookieManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import kotlin.concurrent.thread

/** Jobs 12 to 14: the AppBridge interface and the download listener that the activity installs. */
@RunWith(RobolectricTestRunner::class)
class BridgeJobsTest {
    /**
     * Lazy, so the launch happens on first use inside a test; JUnit builds a new instance for each
     * test, so every test gets a fresh activity.
     */
    private val activity by lazy { TestSite.launch().get() }
    private val webView by lazy { TestSite.webViewOf(activity) }
    /**
     * A getter, so each read asks the shadow again for the interface registered as AppBridge; the
     * cast expects the activity itself to be that object.
     */
    private val bridge get() = shadowOf(webView).getJavascriptInterface("AppBridge") as BriroZoActivity
    private val downloads get() = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
    /**
     * The file is on TestSite's host, so the cookie set for this URL in the download test is the
     * one the request must carry.
     */
    private val file = "https://${TestSite.HOST}/workouts/7/download"

    /**
     * Plays the engine's download callback with a fixed user agent and a content length of 10,
     * varying only the disposition header and the MIME type.
     */
    private fun download(contentDisposition: String, mimetype: String = "application/octet-stream") =
        shadowOf(webView).downloadListener.onDownloadStart(file, "agent", contentDisposition, mimetype, 10)

    @Test
    fun buildConfigCarriesRunningAndroidAndManifestVersion() {
        val config = JSONObject(bridge.getAppBuildConfig())
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        assertEquals(Build.VERSION.SDK_INT, config.getInt("androidAPI"))
        assertEquals(Build.VERSION.RELEASE, config.getString("androidVersion"))
        assertEquals(activity.packageName, config.getString("applicationID"))
        assertEquals(info.longVersionCode, config.getLong("versionCode"))
        assertEquals(info.versionName, config.getString("versionName"))
    }

    @Test
    fun googleServerCodeIsNullWhenSignInFailsAndSignOutIsHandedOn() {
        val bridge = bridge
        // Starts non-null, so the assertNull below proves the call returned null rather than never
        // assigning.
        var code: String? = "unanswered"
        // Called on a worker thread, as a page script's bridge call would be, while await keeps
        // turning the main looper so any work the call posts there can complete.
        val caller = thread { code = bridge.getGoogleServerCode("client-7.apps.example") }
        TestSite.await { !caller.isAlive }
        assertNull(code)
        // Exactly one log line under the PPA tag is expected, and it must carry the code that the
        // failed sign-in reported.
        assertTrue(ShadowLog.getLogsForTag("PPA").single().msg.contains("code=17"))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        bridge.signOutGoogle()
        // Advances the main looper's clock by a second, so whatever signOutGoogle posts runs
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // The account picker's answer reaches an activity re-created while the picker was shown.
        val again = TestSite.launch().recreate().get()
        // Passes only if delivering a cancelled result under signInRequestCode to the re-created
        // activity does not throw.
        shadowOf(again).callOnActivityResult(BriroZoActivity.signInRequestCode, Activity.RESULT_CANCELED, null)
    }

    @Test
    fun downloadGoesToDownloadManagerWithNameCookiesAndNotification() {
        CookieManager.getInstance().setCookie(file, "session=abc")
        // With an empty Content-Disposition, the request is expected to fall back to Workout.zwo,
        // both as its title and as the file name under Downloads.
        download("")
        download("attachment; filename=\"plan.zip\"", "application/zip")
        val first = shadowOf(downloads.getRequest(0))
        assertEquals("Workout.zwo", first.title)
        // The only header the request carries is the cookie that CookieManager holds for the file
        // URL.
        assertEquals(listOf("Cookie" to "session=abc"), first.requestHeaders.map { it.first to it.second })
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, first.notificationVisibility)
        assertTrue(first.destination.path!!.endsWith("/${Environment.DIRECTORY_DOWNLOADS}/Workout.zwo"))
        // When the header names a file, that name becomes the title instead of the fallback.
        assertEquals("plan.zip", shadowOf(downloads.getRequest(1)).title)
    }

    @Test
    fun onApi28TheDownloadWaitsForStoragePermission() {
        val sdk = Build.VERSION.SDK_INT
        // Forces API 28 so that the listener takes the path needing WRITE_EXTERNAL_STORAGE;
        // SDK_INT is a static shared by the whole JVM, hence the restore in finally.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            download("")
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(BriroZoActivity.storagePermissionRequestCode, asked.requestCode)
            assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
            // A denial must leave the held download unqueued: zero requests.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            assertEquals(0, downloads.requestCount)
            // The permission is granted in the shadow application before the granted result is
            // delivered; then exactly one request must follow, the download held since the first
            // call.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            assertEquals(1, downloads.requestCount)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
