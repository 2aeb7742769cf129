/*
 * Turns Android network callbacks into a stream of ConnectivityState values, filtered so that
 * collectors see only changes. Each collection registers its own callback for internet-capable
 * networks and unregisters it when collection stops. Availability and loss events re-poll the
 * active network through getCurrentState. Capability changes on the active network are mapped
 * straight from the capabilities the system supplies. getCurrentState can also be called on its
 * own and falls back to a disconnected state whenever data is missing or a call throws.
 */
package com.example.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

class ConnectivityObserver(context: Context) {
    /**
     * Taken from the application context, so the manager does not keep the given context alive.
     */
    private val connectivityManager = context.applicationContext
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * A cold Flow that reports the current network connectivity state.
     */
    val connectivityFlow: Flow<ConnectivityState> = callbackFlow {
        // Send initial state immediately
        trySend(getCurrentState())

        // trySend does not suspend, which suits callbacks arriving on a system thread; a send that
        // fails is dropped.
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(getCurrentState())
            }

            // Builds state from these capabilities directly rather than polling, for the active
            // network only, so another connected network does not flip the reported type.
            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                if (network != connectivityManager.activeNetwork) return
                val isConnected = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                val networkType = when {
                    !isConnected -> NetworkType.NONE
                    // WIFI is checked first, so a network reporting both Wi-Fi and cellular
                    // transports is reported as WIFI.
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
                    else -> NetworkType.OTHER
                }
                trySend(ConnectivityState(isConnected, networkType))
            }

            // Re-polling reports another network if one is now active, and otherwise reports NONE.
            override fun onLost(network: Network) {
                trySend(getCurrentState())
            }

            override fun onUnavailable() {
                trySend(ConnectivityState(isConnected = false, networkType = NetworkType.NONE))
            }
        }

        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        // If registration throws, the flow emits the polled state and then waits in awaitClose
        // with no further updates.
        try {
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
        } catch (e: Exception) {
            // Handle error gracefully by reporting current active state
            trySend(getCurrentState())
        }

        // Keeps the producer alive until the collector cancels, and only then unregisters the
        // callback.
        awaitClose {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback)
            } catch (e: Exception) {
                // Ignore unregister failure
            }
        }
    }.distinctUntilChanged()

    /**
     * Synchronously polls the currently active connectivity state.
     */
    fun getCurrentState(): ConnectivityState {
        try {
            // A missing network, missing capabilities or any exception all give (false, NONE), so
            // callers never receive null.
            val activeNetwork = connectivityManager.activeNetwork
                ?: return ConnectivityState(isConnected = false, networkType = NetworkType.NONE)
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                ?: return ConnectivityState(isConnected = false, networkType = NetworkType.NONE)

            val isConnected = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            // An active network without the internet capability counts as disconnected.
            if (!isConnected) {
                return ConnectivityState(isConnected = false, networkType = NetworkType.NONE)
            }

            val networkType = when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
                // Ethernet maps to OTHER, just as the else branch does.
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.OTHER
                else -> NetworkType.OTHER
            }
            return ConnectivityState(isConnected = true, networkType = networkType)
        } catch (e: Exception) {
            return ConnectivityState(isConnected = false, networkType = NetworkType.NONE)
        }
    }
}
