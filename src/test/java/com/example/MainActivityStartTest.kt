/*
 * Launches MainActivity without NetworkRule. It checks that start-up wrote a non-empty
 * variations_seed file in the app's webview directory and that the WebView's last load was the
 * login page.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startWritesTheVariationsSeedAndLoadsTheLoginPage() {
        val seed = File(rule.activity.getDir("webview", 0), "variations_seed")
        assertTrue(seed.length() > 0)
        assertEquals("https://panel.example/login", shadowOf(rule.activity.findWebView()).lastLoadedUrl)
    }
}
