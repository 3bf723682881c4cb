package com.brirozo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
}
