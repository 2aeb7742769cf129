/*
 * A DisposableEffect result that, when disposed, stops the load of the referenced WebView; it does
 * nothing while the reference holds null.
 */
package com.example.ui

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class WebViewStopDisposable(
    private val webViewRef: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        webViewRef.value?.stopLoading()
    }
}
