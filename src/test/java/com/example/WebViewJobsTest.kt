package com.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.ui.BataviaTouchBridge
import com.example.ui.BataviaViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The jobs of the WebView clients that the screen installs, driven as a WebView would drive them. */
@RunWith(AndroidJUnit4::class)
class WebViewJobsTest {
    private val network = NetworkRule()
    private val rules = appRule(network)

    @get:Rule
    val chain = rules.first
    private val rule = rules.second

    private val webView get() = rule.activity.findWebView()
    private val shadow get() = shadowOf(webView)
    private val client get() = shadow.webViewClient
    private val viewModel get() = ViewModelProvider(rule.activity)[BataviaViewModel::class.java]

    private fun showPage(url: String) {
        client.onPageStarted(webView, url, null)
        client.onPageFinished(webView, url)
        rule.waitForIdle()
    }

    @Test
    fun pageStartProgressAndFinishReachTheViewModel() {
        rule.passSplash()
        client.onPageStarted(webView, "https://panel.example/orders", null)
        shadow.webChromeClient.onProgressChanged(webView, 40)
        rule.waitForIdle()
        rule.onNodeWithTag("top_web_progress_bar")
            .assert(SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo(0.4f, 0f..1f)))
        client.onPageFinished(webView, "https://panel.example/orders")
        rule.waitForIdle()
        rule.onNodeWithTag("top_web_progress_bar").assertDoesNotExist()
        assertTrue(shadow.lastEvaluatedJavascript.contains("window.__bataviaForceRealtimeSync = performRealtimeSync"))
        assertEquals("https://panel.example/orders", viewModel.uiState.value.currentUrl)
    }

    @Test
    fun landingPagesAreNeverShown() {
        val login = "https://panel.example/login"
        webView.loadUrl("https://panel.example/orders")
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://panel.example/")))
        assertEquals(login, shadow.lastLoadedUrl)

        webView.loadUrl("https://panel.example/orders")
        client.onPageStarted(webView, "https://panel.example/index.php", null)
        assertEquals(login, shadow.lastLoadedUrl)
        rule.waitForIdle()
        assertEquals(login, viewModel.uiState.value.currentUrl)

        webView.loadUrl("https://panel.example/orders")
        client.onPageFinished(webView, "https://panel.example/welcome/")
        assertEquals(login, shadow.lastLoadedUrl)

        webView.loadUrl("https://panel.example/orders")
        client.doUpdateVisitedHistory(webView, "https://www.panel.example", false)
        assertEquals(login, shadow.lastLoadedUrl)
    }

    @Test
    fun backGoesBackInHistoryButSkipsTheLandingPage() {
        rule.passSplash()
        shadow.pushEntryToHistory("https://panel.example/orders")
        shadow.pushEntryToHistory("https://panel.example/orders/7")
        showPage("https://panel.example/orders/7")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        assertEquals("https://panel.example/orders", webView.url)

        shadow.pushEntryToHistory("https://panel.example/")
        shadow.pushEntryToHistory("https://panel.example/tickets")
        showPage("https://panel.example/tickets")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        assertEquals("https://panel.example/login", shadow.lastLoadedUrl)
    }

    @Test
    fun chatMailPhoneLinksAndDownloadsGoToOtherApps() {
        val external = listOf(
            "tel:+62811000", "mailto:help@panel.example", "tg://resolve?domain=panel", "whatsapp://send?phone=62811",
            "https://wa.me/62811000", "https://t.me/panel_help"
        )
        for (url in external) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url)))
            val started = shadowOf(rule.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://scan/#Intent;scheme=zxing;end")))
        assertEquals("zxing://scan/", shadowOf(rule.activity).nextStartedActivity.dataString)
        shadow.downloadListener.onDownloadStart("https://panel.example/invoice.pdf", "ua", "", "application/pdf", 10L)
        assertEquals("https://panel.example/invoice.pdf", shadowOf(rule.activity).nextStartedActivity.dataString)

        webView.loadUrl("https://panel.example/orders")
        for (url in listOf("https://panel.example/orders#list", "javascript:void(0)", "about:blank", "https://panel.example/tickets")) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, request(url)))
        }
        assertNull(shadowOf(rule.activity).nextStartedActivity)
    }

    @Test
    fun onlyMainFrameLoadErrorsShowTheErrorScreen() {
        rule.passSplash()
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
            override fun getDescription() = "net::ERR_CONNECTION_RESET"
        }
        client.onReceivedError(webView, request("https://panel.example/app.js", mainFrame = false), error)
        val notFound = WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null)
        client.onReceivedHttpError(webView, request("https://panel.example/orders"), notFound)
        val badGateway = WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", emptyMap(), null)
        client.onReceivedHttpError(webView, request("https://panel.example/logo.png", mainFrame = false), badGateway)
        rule.waitForIdle()
        rule.onNodeWithTag("offline_error_screen").assertDoesNotExist()

        client.onReceivedError(webView, request("https://panel.example/orders"), error)
        rule.waitForIdle()
        rule.onNodeWithText("Page could not be loaded").assertExists()
        rule.onNodeWithText("net::ERR_CONNECTION_RESET").assertExists()
    }

    @Test
    fun bridgeActsOnlyWhileAnHttpsPanelPageIsShown() {
        rule.passSplash()
        val bridge = shadow.getJavascriptInterface("BataviaTouchBridge") as BataviaTouchBridge
        bridge.reportCloudflareError(502, "Bad gateway")
        showPage("http://panel.example/orders")
        bridge.reportCloudflareError(502, "Bad gateway")
        showPage("https://elsewhere.example/")
        bridge.reportCloudflareError(502, "Bad gateway")
        rule.waitForIdle()
        rule.onNodeWithTag("offline_error_screen").assertDoesNotExist()

        showPage("https://panel.example/orders")
        bridge.reportCloudflareError(522, "Connection timed out")
        rule.waitForIdle()
        rule.onNodeWithText("Server error 522").assertExists()
    }

    private fun pull(distance: Float) {
        val start = SystemClock.uptimeMillis()
        webView.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 100f, 10f, 0))
        webView.dispatchTouchEvent(MotionEvent.obtain(start, start + 50, MotionEvent.ACTION_MOVE, 100f, 10f + distance, 0))
        rule.waitForIdle()
    }

    private fun release() {
        val now = SystemClock.uptimeMillis()
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100f, 300f, 0))
        rule.waitForIdle()
    }

    @Test
    fun pullingDownAtTheTopReloadsUnlessSplashOrOverlayIsShown() {
        val reloads = shadow.reloadInvocations
        pull(300f)
        release()
        assertEquals("no refresh under the splash", reloads, shadow.reloadInvocations)

        rule.passSplash()
        showPage("https://panel.example/orders")
        val bridge = shadow.getJavascriptInterface("BataviaTouchBridge") as BataviaTouchBridge
        bridge.setOverlayActive(true)
        pull(300f)
        release()
        assertEquals("no refresh over an open overlay", reloads, shadow.reloadInvocations)

        bridge.setOverlayActive(false)
        pull(40f)
        release()
        assertEquals("a short pull does nothing", reloads, shadow.reloadInvocations)
        pull(300f)
        rule.onNodeWithText("Release to refresh").assertExists()
        release()
        assertEquals(reloads + 1, shadow.reloadInvocations)
        rule.onNodeWithText("Refreshing…").assertExists()
    }

    @Test
    fun fileChooserHandsThePickedUriOrNullToThePage() {
        val received = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { received.add(it) }
        val picked = Uri.parse("content://media/external/images/1")

        assertTrue(shadow.webChromeClient.onShowFileChooser(webView, callback, null))
        var request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        rule.waitForIdle()
        assertEquals(listOf(picked), received.single()!!.toList())

        shadow.webChromeClient.onShowFileChooser(webView, callback, null)
        request = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        rule.waitForIdle()
        assertEquals(2, received.size)
        assertNull(received[1])
    }

    @Test
    fun resumeSyncsThePageAndHomeLoadsLogin() {
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        webView.evaluateJavascript("1", null)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        assertEquals("if (window.__bataviaForceRealtimeSync) window.__bataviaForceRealtimeSync();", shadow.lastEvaluatedJavascript)

        webView.loadUrl("https://panel.example/orders")
        viewModel.navigateToHome()
        rule.waitForIdle()
        assertEquals("https://panel.example/login", shadow.lastLoadedUrl)
    }
}
