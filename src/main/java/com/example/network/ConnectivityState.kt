/*
 * Pairs an internet flag with a transport type; data-class equality lets distinctUntilChanged drop
 * repeated states.
 */
package com.example.network

data class ConnectivityState(
    val isConnected: Boolean,
    val networkType: NetworkType
)
