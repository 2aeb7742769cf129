package com.example

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.io.File
import java.io.IOException
import java.net.Socket
import java.net.URL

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
