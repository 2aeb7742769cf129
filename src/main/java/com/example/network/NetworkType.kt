/*
 * Transport categories for connectivity; NONE stands for no internet-capable active network.
 */
package com.example.network

enum class NetworkType {
    WIFI,
    CELLULAR,
    OTHER,
    NONE
}
