package com.example.network

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache
import android.webkit.CookieManager
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UploadsImageCache(private val context: Context) {
    // LRU in-memory cache with a capacity of 24 MB, sized by byte count
    private val memoryCache = object : LruCache<String, CachedImageEntry>(24 * 1024 * 1024) {
        // Weighs each entry by its byte count, and at least 1, so even an empty entry counts
        // against the 24 MB budget.
        override fun sizeOf(key: String, value: CachedImageEntry): Int = value.bytes.size.coerceAtLeast(1)
    }

    // Persistent disk storage in the app's cache directory
    private val diskCacheDir = File(context.cacheDir, "shop_uploads_cache")

    init {
        if (!diskCacheDir.exists()) {
            diskCacheDir.mkdirs()
        }
    }

    /**
     * Checks whether a web resource is an image under the site's uploads/ path or an image file on the site host.
     */
    fun isUploadOrStaticImageUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val lower = url.lowercase()
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return false

        // Check if URL contains explicitly uploads directory
        if (lower.contains("panel.example/uploads/")) return true

        // Otherwise accept known image extensions on the site host
        val trimmed = lower.substringBefore('?').substringBefore('#')
        val isImageExtension = trimmed.endsWith(".png") ||
                trimmed.endsWith(".jpg") ||
                trimmed.endsWith(".jpeg") ||
                trimmed.endsWith(".webp") ||
                trimmed.endsWith(".jfif") ||
                trimmed.endsWith(".gif") ||
                trimmed.endsWith(".svg") ||
                trimmed.endsWith(".ico")

        return lower.contains("panel.example") && isImageExtension
    }

    /**
     * Loads bundled upload assets into memory, then prefetches the upload images referenced by the target page.
     */
    suspend fun preloadInitialUploadAssets(targetPageUrl: String = "https://panel.example/login"): Unit =
        withContext(Dispatchers.IO) {
            try {
                // Inject our bundled files immediately from assets/uploads
                val bundledPaths = listOf(
                    "uploads/branding/logo_1792827323.png",
                    "uploads/branding/favicon_1792834120_218.jfif",
                    "uploads/landing/hero_1792814191.jpg",
                    "uploads/payment-methods/pm_qris_mandiri_1792917560.png"
                )
                for (assetPath in bundledPaths) {
                    try {
                        val bytes = context.assets.open(assetPath).use { it.readBytes() }
                        if (bytes.isNotEmpty()) {
                            val mime = guessMimeType(assetPath)
                            // Must hash the same string that extractNormalizedUploadKey builds
                            // from a URL, which is the lowercased "/uploads/..." path, so an asset
                            // path with capitals would never be found by that key.
                            val normalizedKey = hashKey("/" + assetPath)
                            memoryCache.put(normalizedKey, CachedImageEntry(bytes, mime))
                        }
                    } catch (e: Exception) {
                        // Asset missing or unreadable; skip it
                    }
                }

                // Fetch and parse page HTML to extract uploads/* references, then preload them
                val discoveredUrls = fetchUploadUrlsFromHtml(targetPageUrl)
                // Waits for every prefetch before returning. Each one swallows its own failure, so
                // one bad URL does not cancel the others.
                coroutineScope {
                    discoveredUrls.map { url ->
                        async {
                            try {
                                prefetchSingleImage(url)
                            } catch (e: Exception) {
                                // Ignore failures of single prefetches
                            }
                        }
                    }.awaitAll()
                }
            } catch (e: Exception) {
                // Silent recovery, do nothing
                Unit
            }
        }

    /**
     * Prefetches the given image URLs on a background thread.
     */
    fun prefetchUrlsAsync(urls: List<String>) {
        // Runs sequentially on a new thread and returns at once. Failures are skipped per URL.
        Thread {
            for (url in urls) {
                try {
                    prefetchSingleImage(url)
                } catch (e: Exception) {
                    // Skip silently
                }
            }
        }.start()
    }

    /**
     * Downloads the page HTML and collects up to 15 distinct absolute uploads/ URLs referenced in it.
     */
    private fun fetchUploadUrlsFromHtml(pageUrl: String): List<String> {
        return try {
            val conn = URL(pageUrl).openConnection() as HttpURLConnection
            conn.connectTimeout = 3500
            conn.readTimeout = 3500
            conn.instanceFollowRedirects = true
            conn.requestMethod = "GET"
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val html = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                // The match stops at quotes, parentheses, whitespace and angle brackets, so it
                // ends at the delimiter in src="..." and url(...) references.
                val regex = Regex("""(?:https?://panel\.example)?/uploads/[^"'()\s<>]+""", RegexOption.IGNORE_CASE)
                regex.findAll(html)
                    .map { match ->
                        val raw = match.value
                        // Relative "/uploads/..." matches get the https host prepended, and
                        // absolute matches keep their own scheme.
                        if (raw.startsWith("http", ignoreCase = true)) raw else "https://panel.example$raw"
                    }
                    .distinct()
                    .take(15)
                    .toList()
            } else {
                conn.disconnect()
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun prefetchSingleImage(url: String) {
        if (!isUploadOrStaticImageUrl(url)) return
        val pathKey = extractNormalizedUploadKey(url)
        // Only a memory hit ends early. A disk hit is still read and promoted to memory by the
        // lookup chain.
        if (memoryCache.get(pathKey) != null) return

        // Loads the image through the regular lookup chain so it ends up in the caches
        interceptImageRequest(url, null)
    }

    /**
     * Serves an image from memory, bundled assets, the disk cache or the network, in that order.
     * Returns null if the URL is not a site image or it cannot be loaded.
     */
    fun interceptImageRequest(url: String, userAgent: String?): WebResourceResponse? {
        if (!isUploadOrStaticImageUrl(url)) return null

        val pathKey = extractNormalizedUploadKey(url)

        // 1. Intercept directly from Memory
        val memCached = memoryCache.get(pathKey)
        if (memCached != null) {
            return buildWebResponse(memCached.mimeType, memCached.bytes)
        }

        // 2. Intercept immediately from packaged bundled assets
        val relativeAssetPath = extractRelativeAssetPath(url)
        if (relativeAssetPath != null) {
            try {
                // Assets are looked up by the URL path as written, not lowercased, so the case
                // must match the asset file name exactly.
                val assetBytes = context.assets.open(relativeAssetPath).use { it.readBytes() }
                if (assetBytes.isNotEmpty()) {
                    val mime = guessMimeType(relativeAssetPath)
                    memoryCache.put(pathKey, CachedImageEntry(assetBytes, mime))
                    return buildWebResponse(mime, assetBytes)
                }
            } catch (e: Exception) {
                // Not there; proceed to disk cache and network
            }
        }

        // 3. Intercept directly from local filesystem disk cache
        val dataFile = File(diskCacheDir, "$pathKey.bin")
        val metaFile = File(diskCacheDir, "$pathKey.meta")
        // A zero-length data file is treated as absent and goes on to the network.
        if (dataFile.exists() && dataFile.length() > 0) {
            try {
                val bytes = dataFile.readBytes()
                val mime = if (metaFile.exists()) {
                    // An empty or missing meta file falls back to guessing from the extension,
                    // which may not match bytes that were re-encoded.
                    metaFile.readText().trim().ifEmpty { guessMimeType(url) }
                } else {
                    guessMimeType(url)
                }
                // Transfer back to memory
                memoryCache.put(pathKey, CachedImageEntry(bytes, mime))
                return buildWebResponse(mime, bytes)
            } catch (e: Exception) {
                // Files corrupted or unreadable locally, proceed to fetch fresh
            }
        }

        // 4. Network fallback: fetch with the session cookies and the given user agent
        val connection = try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 7000
            conn.readTimeout = 7000
            conn.instanceFollowRedirects = true
            conn.requestMethod = "GET"
            if (!userAgent.isNullOrBlank()) {
                conn.setRequestProperty("User-Agent", userAgent)
            }
            // Forward the WebView session cookies for this URL
            val cookie = CookieManager.getInstance().getCookie(url)
            if (!cookie.isNullOrBlank()) {
                conn.setRequestProperty("Cookie", cookie)
            }
            conn.setRequestProperty("Accept", "image/webp,image/apng,image/*,*/*;q=0.8")
            conn
        } catch (e: Exception) {
            // Returning null lets the WebView fetch the resource itself.
            return null
        }

        try {
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val contentType = connection.contentType?.substringBefore(';')?.trim()?.lowercase() ?: ""
                val rawBytes = connection.inputStream.use { it.readBytes() }
                connection.disconnect()

                // An empty body is neither cached nor served.
                if (rawBytes.isEmpty()) return null

                // Uses the extension when the server sends a non-image type such as
                // "application/octet-stream".
                val detectedMime = if (contentType.startsWith("image/")) contentType else guessMimeType(url)

                // Downscale and re-encode large raster images to WebP when that makes them smaller
                val finalEntry = optimizeImageIfNeeded(rawBytes, detectedMime)

                // Save optimized versions to memory LRU
                memoryCache.put(pathKey, finalEntry)

                // Persist to disk cache storage for offline availability
                try {
                    // Written aside and renamed, so a concurrent reader never sees a partial file.
                    val partFile = File.createTempFile(pathKey, ".part", diskCacheDir)
                    partFile.writeBytes(finalEntry.bytes)
                    if (!partFile.renameTo(dataFile)) partFile.delete()
                    // The stored type can differ from the URL extension, for example "image/webp"
                    // for a ".png" that was re-encoded, so it has to be saved next to the data.
                    metaFile.writeText(finalEntry.mimeType)
                } catch (e: Exception) {
                    // Read-only filesystems do nothing
                }

                return buildWebResponse(finalEntry.mimeType, finalEntry.bytes)
            } else {
                connection.disconnect()
                return null
            }
        } catch (e: Exception) {
            return null
        }
    }

    private fun extractRelativeAssetPath(url: String): String? {
        return try {
            val path = Uri.parse(url).path ?: return null
            val cleanPath = path.trimStart('/')
            if (cleanPath.startsWith("uploads/")) cleanPath else null
        } catch (e: Exception) {
            null
        }
    }

    private fun extractNormalizedUploadKey(url: String): String {
        return try {
            val uri = Uri.parse(url)
            val p = uri.path ?: url
            val lower = p.lowercase()
            // Only the site's own uploads share the path key; another host's image keeps its full URL.
            if (uri.host?.lowercase()?.removePrefix("www.") == "panel.example" && lower.contains("/uploads/")) {
                hashKey(lower)
            } else {
                hashKey(url)
            }
        } catch (e: Exception) {
            hashKey(url)
        }
    }

    private fun optimizeImageIfNeeded(rawBytes: ByteArray, originalMime: String): CachedImageEntry {
        // Skip optimization for vector (SVG), animated (GIF), icon formats, or images under 90 KB
        if (originalMime.contains("svg") || 
            originalMime.contains("gif") || 
            originalMime.contains("icon") || 
            rawBytes.size < 90 * 1024) {
            return CachedImageEntry(rawBytes, originalMime)
        }

        try {
            // First pass: fetch just dimensions to determine sampling
            val boundsOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size, boundsOptions)
            val width = boundsOptions.outWidth
            val height = boundsOptions.outHeight

            // A failed bounds decode leaves the dimensions at -1, so the bytes are returned as
            // they are.
            if (width <= 0 || height <= 0) return CachedImageEntry(rawBytes, originalMime)

            // Power-of-two sampling so the decoded image is roughly at most 960 px per side
            val targetWidth = 960
            var sampleSize = 1
            if (width > targetWidth || height > targetWidth) {
                val halfWidth = width / 2
                val halfHeight = height / 2
                // Keeps half of each side below 960 px, so the decoded side stays under 1920 px.
                // For example, 3000x2000 gives sampleSize 2 and decodes to 1500x1000, and
                // 4000x3000 gives 4 and decodes to 1000x750.
                while ((halfWidth / sampleSize) >= targetWidth || (halfHeight / sampleSize) >= targetWidth) {
                    sampleSize *= 2
                }
            }

            val decodeOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }

            val resizedBitmap = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size, decodeOptions)
                ?: return CachedImageEntry(rawBytes, originalMime)

            // Re-encode as WebP with quality 82
            val out = ByteArrayOutputStream()
            val compressed = resizedBitmap.compress(Bitmap.CompressFormat.WEBP, 82, out)
            // Safe to free here because the encoded bytes are already in the output stream.
            resizedBitmap.recycle()

            val optimizedBytes = out.toByteArray()
            // The WebP is kept only when it is strictly smaller; otherwise the original bytes and
            // MIME type are cached unchanged.
            if (compressed && optimizedBytes.isNotEmpty() && optimizedBytes.size < rawBytes.size) {
                return CachedImageEntry(optimizedBytes, "image/webp")
            }
        } catch (e: Exception) {
            // Decoding failed or memory insufficient; fall back to the raw bytes
        }
        return CachedImageEntry(rawBytes, originalMime)
    }

    private fun buildWebResponse(mimeType: String, bytes: ByteArray): WebResourceResponse {
        // Tells the WebView this URL never changes. Because the key ignores the query, a replaced
        // file at the same path keeps being served from memory or disk.
        val headers = mapOf(
            "Cache-Control" to "public, max-age=31536000, immutable",
            "Access-Control-Allow-Origin" to "*"
        )
        return WebResourceResponse(
            mimeType,
            null,
            200,
            "OK",
            headers,
            ByteArrayInputStream(bytes)
        )
    }

    private fun guessMimeType(url: String): String {
        val clean = url.lowercase().substringBefore('?').substringBefore('#')
        return when {
            clean.endsWith(".png") -> "image/png"
            clean.endsWith(".webp") -> "image/webp"
            clean.endsWith(".svg") -> "image/svg+xml"
            clean.endsWith(".gif") -> "image/gif"
            clean.endsWith(".ico") -> "image/x-icon"
            clean.endsWith(".jfif") || clean.endsWith(".jpg") || clean.endsWith(".jpeg") -> "image/jpeg"
            else -> "image/png"
        }
    }

    private fun hashKey(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(input.toByteArray(Charsets.UTF_8))
        // The first 40 hex characters (160 bits) of SHA-256, used directly as the disk file name.
        return bytes.joinToString("") { "%02x".format(it) }.take(40)
    }
}
