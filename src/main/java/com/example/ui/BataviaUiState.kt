package com.example.ui

import com.example.network.NetworkType

// Main UI state of the application
data class BataviaUiState(
    // Splash screen state
    val isSplashVisible: Boolean = true,
    val splashProgress: Int = 12,
    
    // Network status monitoring
    val isConnected: Boolean = true,
    val networkType: NetworkType = NetworkType.WIFI,
    val wasOffline: Boolean = false,
    val showReconnectedBanner: Boolean = false,

    // WebView details
    val currentUrl: String = BATAVIA_HOME_URL,
    val pageTitle: String = "NorthPanel",
    val isPageLoading: Boolean = true,
    val isPullRefreshing: Boolean = false,
    val webLoadProgress: Int = 0,
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false,

    // Failures & Recovery
    val hasWebError: Boolean = false,
    val isServerDown: Boolean = false,
    val serverErrorCode: Int? = null,
    val webErrorMessage: String? = null,

    // UI triggers
    val reloadTriggerCount: Int = 0,
    val homeTriggerCount: Int = 0
)
