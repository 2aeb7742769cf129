/*
 * Page JavaScript calls these methods through @JavascriptInterface; each one passes its arguments
 * to a constructor callback, so the host decides what overlay state, server errors and upload URLs
 * mean.
 */
package com.example.ui

import android.webkit.JavascriptInterface

internal class BataviaTouchBridge(
    private val onOverlayStateChanged: (Boolean) -> Unit,
    private val onCloudflareErrorDetected: (Int, String) -> Unit,
    private val onDiscoveredUploadUrls: (List<String>) -> Unit,
) {
    @JavascriptInterface
    fun setOverlayActive(active: Boolean) {
        onOverlayStateChanged(active)
    }

    @JavascriptInterface
    fun reportCloudflareError(code: Int, message: String) {
        onCloudflareErrorDetected(code, message)
    }

    // URLs arrive from the page joined with "|"
    @JavascriptInterface
    fun cacheUploadImages(joinedUrls: String) {
        if (joinedUrls.isBlank()) return
        // Empty pieces, as from "a||b" or a trailing "|", are dropped, and the callback is skipped
        // if none remain.
        val urls = joinedUrls.split("|").filter { it.isNotBlank() }
        if (urls.isNotEmpty()) {
            onDiscoveredUploadUrls(urls)
        }
    }
}
