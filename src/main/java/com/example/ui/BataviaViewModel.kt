package com.example.ui

/**
 * Default currentUrl of BataviaUiState, so a fresh state starts on this page.
 */
const val BATAVIA_HOME_URL = "https://portal.example/login"
