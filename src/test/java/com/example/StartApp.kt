package com.example

import android.os.Looper
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * README's start command: launches MainActivity under Robolectric (standing in for the device and
 * the WebView) on Wi-Fi, with the panel site stand-in running, lets it run through its splash and prints
 * what the screen shows and the URL the WebView was asked to load. Not part of the test run.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    init {
        PanelSiteStub.ensureRunning()
    }

    private val rules = appRule(NetworkRule())

    @get:Rule
    val chain = rules.first
    private val rule = rules.second

    @Test
    fun start() {
        println("== Splash:")
        printScreen()
        // Real time passes beside the looper's, so the start-up preload really reaches the stand-in.
        repeat(50) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        rule.waitForIdle()
        println("== After the splash:")
        printScreen()
        println("== WebView was asked to load: " + shadowOf(rule.activity.findWebView()).lastLoadedUrl)
        println("== The panel site stand-in received:\n" + PanelSiteStub.requests())
    }

    private fun printScreen() {
        rule.onRoot(useUnmergedTree = true).printToString().lines()
            .map { it.trim().trimStart('|', '-', ' ') }
            .filter { "Tag:" in it || it.startsWith("Text =") || it.startsWith("ContentDescription") || it.startsWith("ProgressBar") }
            .forEach { println("  " + it.substringAfter("px, ")) }
    }
}
