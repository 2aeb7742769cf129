package com.example

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File
import java.io.IOException
import java.net.Socket
import java.net.URL
import java.time.Duration
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Starts stubs/PanelSite.java on port 443 once per test JVM, unless it already runs. */
object PanelSiteStub {
    fun ensureRunning() {
        if (isUp()) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/PanelSite.java")
            .redirectErrorStream(true)
            .redirectOutput(File("target/panel-site.log"))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(150) {
            if (isUp()) return
            Thread.sleep(200)
        }
        error("the panel site stand-in did not start; see target/panel-site.log")
    }

    /** What the stand-in noted: one line per request, with its Cookie and User-Agent. */
    fun requests(): String = URL("https://panel.example/_stub/requests").readText()

    private fun isUp() = try {
        Socket("127.0.0.1", 443).close()
        true
    } catch (e: IOException) {
        false
    }
}

fun Activity.findWebView(): WebView = findWebView(window.decorView)!!

private fun findWebView(view: View): WebView? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
    else -> null
}

/**
 * Puts the device on Wi-Fi before the activity starts; [set] changes connectivity afterwards and
 * tells the registered callbacks, as the system would.
 */
class NetworkRule : ExternalResource() {
    private val connectivityManager: ConnectivityManager
        get() = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!

    override fun before() = shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities(true))

    fun set(online: Boolean) {
        val network = connectivityManager.activeNetwork!!
        shadowOf(connectivityManager).setNetworkCapabilities(network, capabilities(online))
        shadowOf(connectivityManager).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities(online)) }
    }

    private fun capabilities(online: Boolean) = ShadowNetworkCapabilities.newInstance().also {
        if (online) {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        }
    }
}

/** Launches MainActivity on Wi-Fi. */
fun appRule(network: NetworkRule): Pair<RuleChain, AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>> {
    val compose = createAndroidComposeRule<MainActivity>()
    return RuleChain.outerRule(network).around(compose) to compose
}

/** Lets [millis] of the main looper's time pass (view model timers), then settles Compose. */
fun AndroidComposeTestRule<*, *>.advance(millis: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    waitForIdle()
}

/** Runs the app through its splash (its fallback closes it about 3.7 s after start). */
fun AndroidComposeTestRule<*, *>.passSplash() = advance(4500)

fun request(url: String, mainFrame: Boolean = true, method: String = "GET") = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = method
    override fun getRequestHeaders() = emptyMap<String, String>()
}
