/*
 * Holds one cached image's raw bytes together with its MIME type.
 */
package com.example.network

data class CachedImageEntry(val bytes: ByteArray, val mimeType: String)
