/*
 * Checks the two ways into the app: the launcher intent and an https link to the site's host.
 * Loading waits on the site, so each test turns the looper with TestSite.await until the WebView
 * reports a loaded URL.
 */
package com.brirozo

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherLoadsSignupPageOnceSiteAnswers() {
        val webView = TestSite.webViewOf(TestSite.launch().get())
        TestSite.await { shadowOf(webView).lastLoadedUrl != null }
        assertEquals("https://${TestSite.HOST}/signup", shadowOf(webView).lastLoadedUrl)
        assertTrue(TestSite.requests.contains("/signup"))
    }

    @Test
    fun linkIntoTheAppOpensItsPath() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://${TestSite.HOST}/plans/3?week=2"))
        // Resolving through the package manager shows that the manifest routes this link to
        // BriroZoActivity.
        val handler = RuntimeEnvironment.getApplication().packageManager.resolveActivity(link, 0)!!
        assertEquals(BriroZoActivity::class.java.name, handler.activityInfo.name)
        val webView = TestSite.webViewOf(TestSite.launch(link).get())
        TestSite.await { shadowOf(webView).lastLoadedUrl != null }
        // The expected URL keeps the path but drops the ?week=2 query.
        assertEquals("https://${TestSite.HOST}/plans/3", shadowOf(webView).lastLoadedUrl)
    }
}
