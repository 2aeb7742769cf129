/*
 * Keeps the screen state in one StateFlow of BataviaUiState and changes it only by copying it
 * inside update. At startup it seeds the network fields and starts two coroutines, one for the
 * splash timer and one for asset preloading, then starts collecting connectivity changes. WebView
 * callbacks and user actions later rewrite the loading, error and navigation fields. The splash is
 * hidden once three private flags all pass in checkDismissSplash, and a fallback timer hides it in
 * any case. Reload and home requests are sent by raising counters in the state, not by calling the
 * WebView.
 */
package com.example.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.network.ConnectivityObserver
import com.example.network.NetworkType
import com.example.network.UploadsImageCache
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The login page: the first page shown, the home target and where landing pages are sent.
 */
const val BATAVIA_HOME_URL = "https://panel.example/login"

class BataviaViewModel(
    private val connectivityObserver: ConnectivityObserver,
    private val uploadsImageCache: UploadsImageCache? = null,
) : ViewModel() {

    /**
     * The only writable copy of the state; uiState exposes it read-only.
     */
    private val _uiState = MutableStateFlow(BataviaUiState())
    val uiState: StateFlow<BataviaUiState> = _uiState.asStateFlow()

    /**
     * Set when preloading finishes or times out, and forced true by both error callbacks.
     */
    private var initialAssetsPreloaded = false
    /**
     * Set when onPageFinished runs, when progress reaches 85, or by either error callback.
     */
    private var initialPageFinished = false
    /**
     * Set only after all 18 progress steps, about 1.9 s.
     */
    private var minimumSplashTimeElapsed = false

    init {
        // Initialize network state from the observer's current state
        val initialNet = connectivityObserver.getCurrentState()
        // Reads the state now, so the fields are correct before the flow first emits; starting
        // offline sets wasOffline, so the first connected emission shows the banner and reloads.
        _uiState.update { current ->
            current.copy(
                isConnected = initialNet.isConnected,
                networkType = initialNet.networkType,
                wasOffline = !initialNet.isConnected
            )
        }

        // Simulating smooth loading splash progression & Concurrent asset pre-fetching
        startSplashAndPreloadAssets()

        // Start observing connectivity network status
        observeNetworkChanges()
    }

    private fun startSplashAndPreloadAssets() {
        // Launch concurrent asset preloading in the background
        viewModelScope.launch {
            // Preloading gets at most 2.6 s. On timeout withTimeoutOrNull returns null and the
            // flag below is still set, so a slow cache or a null cache never holds the splash.
            withTimeoutOrNull(2600L) {
                uploadsImageCache?.preloadInitialUploadAssets(BATAVIA_HOME_URL)
            }
            initialAssetsPreloaded = true
            checkDismissSplash()
        }

        viewModelScope.launch {
            // Advance splash progress in steps of 5 up to 90, one step every 105 ms
            for (i in 1..18) {
                delay(105L)
                // coerceAtLeast keeps any higher value already there. From the default 12, step 1
                // (5) and step 2 (10) leave it at 12, and step 3 raises it to 15. If web progress
                // has already pushed it to 40, it stays 40 until step 9 (45).
                _uiState.update { current ->
                    val newProgress = current.splashProgress.coerceAtLeast(minOf(90, i * 5))
                    current.copy(splashProgress = newProgress)
                }
            }
            // 18 steps of 105 ms come to 1890 ms.
            minimumSplashTimeElapsed = true
            checkDismissSplash()

            // After completing the simulated sequence, fallback force-dismiss splash to guarantee quick launch
            delay(1800L)
            // About 3.7 s after launch this hides the splash whatever the page or preload state
            // is.
            dismissSplashNow()
        }
    }

    private fun observeNetworkChanges() {
        viewModelScope.launch {
            connectivityObserver.connectivityFlow.collect { netState ->
                val wasPreviouslyOffline = _uiState.value.wasOffline || !_uiState.value.isConnected
                if (netState.isConnected) {
                    _uiState.update { current ->
                        current.copy(
                            isConnected = true,
                            networkType = netState.networkType,
                            wasOffline = false,
                            showReconnectedBanner = wasPreviouslyOffline,
                            // If the page was offline, we should automatically clear error screens and refresh
                            hasWebError = if (wasPreviouslyOffline) false else current.hasWebError,
                            isServerDown = if (wasPreviouslyOffline) false else current.isServerDown,
                            serverErrorCode = if (wasPreviouslyOffline) null else current.serverErrorCode,
                            reloadTriggerCount = if (wasPreviouslyOffline) current.reloadTriggerCount + 1 else current.reloadTriggerCount
                        )
                    }

                    // Manage dismissal of reconnect banner after 3.5s
                    if (wasPreviouslyOffline) {
                        // Runs in its own coroutine so the 3.5 s wait does not stall the
                        // collection of later network states.
                        viewModelScope.launch {
                            delay(3500L)
                            _uiState.update { it.copy(showReconnectedBanner = false) }
                        }
                    }
                } else {
                    // Going offline stops the pull spinner but leaves the error fields as they
                    // are.
                    _uiState.update {
                        it.copy(
                            isConnected = false,
                            networkType = NetworkType.NONE,
                            wasOffline = true,
                            showReconnectedBanner = false,
                            isPullRefreshing = false
                        )
                    }
                }
            }
        }
    }

    /**
     * Being offline stands in for a finished page, so the splash is not held waiting for a load
     * that cannot happen.
     */
    private fun checkDismissSplash() {
        // Dismiss splash only after the minimum intro animation, required asset preload,
        // and either first DOM readiness or an offline/failed-page state.
        if (
            minimumSplashTimeElapsed &&
            initialAssetsPreloaded &&
            (initialPageFinished || !_uiState.value.isConnected)
        ) {
            dismissSplashNow()
        }
    }

    fun dismissSplashNow() {
        // Calling this again after the splash is hidden does nothing, so the many paths that call
        // it are harmless.
        if (!_uiState.value.isSplashVisible) {
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(splashProgress = 100) }
            // isSplashVisible stays true during this 200 ms, so a call made in that window passes
            // the guard above again.
            delay(200L) // Give small visual feedback on 100% completion
            _uiState.update { it.copy(isSplashVisible = false) }
        }
    }

    fun onWebProgressChanged(progress: Int) {
        // splashProgress follows web progress but never goes down. With a splash at 45 and
        // progress 30 it stays 45, and at 100 it becomes 100. isPageLoading is true below 100, and
        // the pull spinner clears only at 100.
        _uiState.update { current ->
            current.copy(
                webLoadProgress = progress,
                isPageLoading = progress < 100,
                splashProgress = maxOf(current.splashProgress, progress),
                isPullRefreshing = if (progress >= 100) false else current.isPullRefreshing
            )
        }

        // For the splash, 85% counts as finished, so the splash can hide before the load reaches
        // 100.
        if (progress >= 85) {
            initialPageFinished = true
            checkDismissSplash()
        }
    }

    fun onPageStarted(url: String?, canGoBack: Boolean, canGoForward: Boolean) {
        // A new navigation clears every error field, which hides an error screen. A null url keeps
        // the previous one.
        _uiState.update { current ->
            current.copy(
                currentUrl = url ?: current.currentUrl,
                isPageLoading = true,
                canGoBack = canGoBack,
                canGoForward = canGoForward,
                hasWebError = false,
                isServerDown = false,
                serverErrorCode = null,
                webErrorMessage = null
            )
        }
    }

    fun onPageFinished(url: String?, title: String?, canGoBack: Boolean, canGoForward: Boolean) {
        initialPageFinished = true
        // A null or blank title falls back to "PanelApp".
        _uiState.update { current ->
            current.copy(
                currentUrl = url ?: current.currentUrl,
                pageTitle = if (!title.isNullOrBlank()) title else "PanelApp",
                isPageLoading = false,
                isPullRefreshing = false,
                webLoadProgress = 100,
                canGoBack = canGoBack,
                canGoForward = canGoForward
            )
        }
        checkDismissSplash()
    }

    /**
     * The network is read again now. A failure while still connected sets isServerDown, so it is
     * treated as a server problem rather than offline. wasOffline only ever becomes true here.
     */
    fun onWebPageError(errorDescription: String?) {
        val currentNet = connectivityObserver.getCurrentState()
        _uiState.update { current ->
            current.copy(
                isConnected = currentNet.isConnected,
                networkType = currentNet.networkType,
                wasOffline = !currentNet.isConnected || current.wasOffline,
                isPageLoading = false,
                isPullRefreshing = false,
                hasWebError = true,
                isServerDown = currentNet.isConnected,
                webErrorMessage = errorDescription
            )
        }
        // Both flags are forced true, so the splash waits only for the minimum time.
        initialPageFinished = true
        initialAssetsPreloaded = true
        checkDismissSplash()
    }

    /**
     * Differs from onWebPageError: wasOffline is left alone, isServerDown is always true, and a
     * statusCode of 0 or less is stored as null.
     */
    fun onCloudflareOrServerError(statusCode: Int, errorDescription: String?) {
        val currentNet = connectivityObserver.getCurrentState()
        _uiState.update { current ->
            current.copy(
                isConnected = currentNet.isConnected,
                networkType = currentNet.networkType,
                isPageLoading = false,
                isPullRefreshing = false,
                hasWebError = true,
                isServerDown = true,
                serverErrorCode = if (statusCode > 0) statusCode else null,
                webErrorMessage = errorDescription
            )
        }
        initialPageFinished = true
        initialAssetsPreloaded = true
        // Hides the splash at once, without waiting for the minimum splash time.
        dismissSplashNow()
    }

    /**
     * Offline, the reload counter still goes up, but isPageLoading and isPullRefreshing stay
     * false, so no spinner shows.
     */
    fun triggerPullToRefresh() {
        val currentNet = connectivityObserver.getCurrentState()
        _uiState.update { current ->
            current.copy(
                isConnected = currentNet.isConnected,
                networkType = currentNet.networkType,
                wasOffline = !currentNet.isConnected,
                isPageLoading = currentNet.isConnected,
                isPullRefreshing = currentNet.isConnected,
                hasWebError = false,
                isServerDown = false,
                serverErrorCode = null,
                webErrorMessage = null,
                reloadTriggerCount = current.reloadTriggerCount + 1
            )
        }

        // Safety timeout for pull-to-refresh spinner: stop after 8 seconds if onPageFinished doesn't fire
        viewModelScope.launch {
            // Clears the spinner after 8 s, whatever the load result.
            delay(8000L)
            _uiState.update { it.copy(isPullRefreshing = false) }
        }
    }

    /**
     * Same state change as pull-to-refresh, except that isPullRefreshing and its timer are not
     * touched.
     */
    fun retryConnectionAndReload() {
        val currentNet = connectivityObserver.getCurrentState()
        _uiState.update { current ->
            current.copy(
                isConnected = currentNet.isConnected,
                networkType = currentNet.networkType,
                wasOffline = !currentNet.isConnected,
                isPageLoading = currentNet.isConnected,
                hasWebError = false,
                isServerDown = false,
                serverErrorCode = null,
                webErrorMessage = null,
                reloadTriggerCount = current.reloadTriggerCount + 1
            )
        }
    }

    /**
     * currentUrl moves to the home URL before loading starts, and isPageLoading is set even when
     * offline; wasOffline is not changed.
     */
    fun navigateToHome() {
        val currentNet = connectivityObserver.getCurrentState()
        _uiState.update { current ->
            current.copy(
                isConnected = currentNet.isConnected,
                networkType = currentNet.networkType,
                currentUrl = BATAVIA_HOME_URL,
                isPageLoading = true,
                hasWebError = false,
                isServerDown = false,
                serverErrorCode = null,
                webErrorMessage = null,
                homeTriggerCount = current.homeTriggerCount + 1
            )
        }
    }

    class Factory(
        private val connectivityObserver: ConnectivityObserver,
        private val uploadsImageCache: UploadsImageCache? = null,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is ignored, so this returns a BataviaViewModel whatever class is asked
            // for.
            return BataviaViewModel(connectivityObserver, uploadsImageCache) as T
        }
    }
}
