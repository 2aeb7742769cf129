/*
 * Drives MainActivity's fallback screens from outside. NetworkRule.set flips connectivity and
 * notifies the registered callbacks, HTTP errors go straight to the WebViewClient, and main-looper
 * time is advanced so view model timers fire. Assertions use the composables' test tags, their
 * English strings and the shadow WebView's reload count. Most tests call passSplash first, so
 * later checks run with the overlay gone.
 */
package com.example

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.webkit.WebResourceResponse
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.network.NetworkType
import com.example.ui.BataviaViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The splash, the connection banner and the offline / server-error screens, through MainActivity. */
@RunWith(AndroidJUnit4::class)
class ScreenStatesTest {
    private val network = NetworkRule()
    private val rules = appRule(network)

    @get:Rule
    val chain = rules.first
    private val rule = rules.second

    private val webView get() = shadowOf(rule.activity.findWebView())

    @Test
    fun splashShowsItsProgressThenGoes() {
        rule.onNodeWithTag("splash_overlay").assertIsDisplayed()
        // At start the splash reads 12%, and after 2.5 s of looper time it reads 90%. passSplash
        // then runs past the fallback that closes it.
        rule.onNodeWithText("12%").assertExists()
        rule.onNodeWithText("Loading…").assertExists()
        rule.advance(2500)
        rule.onNodeWithText("90%").assertExists()
        rule.passSplash()
        rule.onNodeWithTag("splash_overlay").assertDoesNotExist()
    }

    @Test
    fun offlineShowsBannerAndScreenAndOnlineClearsThemWithAReload() {
        rule.passSplash()
        network.set(online = false)
        rule.waitForIdle()
        rule.onNodeWithTag("connection_banner_offline").assertIsDisplayed()
        rule.onNodeWithText("You are offline").assertIsDisplayed()

        // Reloads are counted relative to this value, so loads made earlier do not affect the
        // checks.
        val reloads = webView.reloadInvocations
        // Both the banner and the full screen show Retry; index 0 clicks the first match in the
        // tree.
        rule.onAllNodesWithText("Retry")[0].performClick()
        rule.waitForIdle()
        assertEquals(reloads + 1, webView.reloadInvocations)

        // Coming back online must hide the error screen, show the green banner and trigger one
        // more reload on its own, hence reloads + 2.
        network.set(online = true)
        rule.waitForIdle()
        rule.onNodeWithTag("offline_error_screen").assertDoesNotExist()
        rule.onNodeWithTag("connection_banner_online").assertIsDisplayed()
        rule.onNodeWithText("Connection restored").assertExists()
        assertEquals(reloads + 2, webView.reloadInvocations)
        // The green banner still exists at 3.4 s and is gone by 3.6 s, which bounds its timer
        // between those two times.
        rule.advance(3400)
        rule.onNodeWithTag("connection_banner_online").assertExists()
        rule.advance(200)
        rule.onNodeWithTag("connection_banner_online").assertDoesNotExist()
    }

    @Test
    fun anotherNetworksChangeLeavesTheActiveNetworksType() {
        rule.passSplash()
        // Capabilities of a cellular network with internet access, delivered for network id 999
        // rather than the active network.
        val cellular = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        }
        val connectivityManager = rule.activity.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivityManager).networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(999), cellular) }
        rule.waitForIdle()
        val viewModel = ViewModelProvider(rule.activity)[BataviaViewModel::class.java]
        // The type must stay WIFI, matching the active network NetworkRule set, so a change
        // reported for another network leaves it alone.
        assertEquals(NetworkType.WIFI, viewModel.uiState.value.networkType)
    }

    @Test
    fun checkNetworkSettingsStartsTheSettingsScreen() {
        rule.passSplash()
        network.set(online = false)
        rule.waitForIdle()
        // performScrollTo first, since the scrollable column may place the button below the
        // visible area.
        rule.onNodeWithText("Check network settings").performScrollTo().performClick()
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
    }

    @Test
    fun mainFrameServerErrorShowsItsCodeAndRetriesByItself() {
        rule.passSplash()
        val response = WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", emptyMap(), null)
        // request() defaults mainFrame to true, so this 503 counts as a main-frame error.
        webView.webViewClient.onReceivedHttpError(rule.activity.findWebView(), request("https://panel.example/orders"), response)
        rule.waitForIdle()
        rule.onNodeWithText("Server error 503").assertIsDisplayed()
        rule.onNodeWithText("Service Unavailable").assertExists()
        rule.onNodeWithText("Retrying automatically in 15 seconds").assertExists()

        val reloads = webView.reloadInvocations
        // The auto-retry waits inside a LaunchedEffect, which follows the Compose clock, so
        // mainClock is advanced the full 15 s rather than the looper.
        rule.mainClock.advanceTimeBy(15_000)
        rule.waitForIdle()
        assertEquals(reloads + 1, webView.reloadInvocations)
        // After the automatic reload, the error screen must be gone.
        rule.onNodeWithTag("offline_error_screen").assertDoesNotExist()
    }
}
