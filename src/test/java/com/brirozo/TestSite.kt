package com.brirozo

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.time.Duration
import java.util.Collections

/**
 * Loopback stand-in of the training site: https requests to base_url's host go to a small local
 * HTTP server that answers every path, and [requests] lists the paths asked for; no other https
 * host is reachable.
 */
object TestSite {
    const val HOST = "app.trainingsite.example"
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val server by lazy {
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                exchange.sendResponseHeaders(200, -1)
                exchange.close()
            }
            start()
        }
    }

    fun install() {
        val address = server.address
        try {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(url: URL): URLConnection {
                        if (url.host != HOST) throw IOException("no network here: ${url.host}")
                        requests.add(url.path)
                        return URL("http", address.hostString, address.port, url.file).openConnection()
                    }
                }
            }
        } catch (alreadySet: Error) {
            // Set once per JVM: an earlier test class installed it.
        }
    }

    /** Starts the app as the launcher does, or by [intent], with the site stand-in in place of the real site. */
    fun launch(intent: Intent? = null): ActivityController<BriroZoActivity> {
        install()
        val context = RuntimeEnvironment.getApplication()
        val start = intent ?: context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return Robolectric.buildActivity(BriroZoActivity::class.java, start).setup()
    }

    fun webViewOf(activity: BriroZoActivity) =
        activity.findViewById<FrameLayout>(R.id.mainFrame)!!.getChildAt(0) as WebView

    /** Turns the main looper and its clock, giving background work time, until [done] holds. */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }
}
