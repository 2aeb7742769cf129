/*
 * Exercises the /uploads/ image cache end to end. Tests call the installed WebViewClient's
 * shouldInterceptRequest directly, then check the response and which requests reached the panel
 * site server, whose log PanelSiteStub.requests() returns. Each test counts only log lines after
 * mark, which is taken when JUnit builds the test instance. NetworkRule runs before the compose
 * rule through appRule's chain, so the activity starts on Wi-Fi. Fetches from the preload and the
 * bridge run beside the test, so waitForUploads polls the log in real time.
 */
package com.example

import android.webkit.CookieManager
import android.webkit.WebResourceResponse
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.network.UploadsImageCache
import com.example.ui.BataviaTouchBridge
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The /uploads/ image cache, through the WebView client that the screen installs and the start-up preload. */
@RunWith(AndroidJUnit4::class)
class ImageCacheTest {
    private val network = NetworkRule()
    /**
     * appRule returns the chain and the compose rule inside it. Only the chain is annotated as a
     * rule, so JUnit applies NetworkRule first, and tests reach the activity through rule.
     */
    private val rules = appRule(network)

    @get:Rule
    val chain = rules.first
    private val rule = rules.second

    // Requests the stand-in noted before this test's activity started.
    private val mark = PanelSiteStub.run {
        // Runs in a field initialiser, before any rule launches the activity. It starts the server
        // if nothing answers on port 443.
        ensureRunning()
        requests().lines().size
    }

    private val webView get() = rule.activity.findWebView()
    private val client get() = shadowOf(webView).webViewClient

    /**
     * Each log line is one request, and drop(mark) removes the lines from before this test.
     */
    private fun uploadsRequested() = PanelSiteStub.requests().lines().drop(mark).filter { "/uploads/" in it }

    // The distinct paths fetched that contain [part]; an earlier test's preload may still be fetching beside this one.
    private fun uploadPaths(part: String) =
        uploadsRequested().map { it.substringAfter("GET ").substringBefore('\t') }.filter { part in it }.distinct()

    /**
     * Polls every 100 ms for up to 20 s until count distinct matching paths appear, then waits 300
     * ms more so later or repeated requests also land. On timeout it returns whatever it found,
     * and the caller's assertion fails.
     */
    private fun waitForUploads(count: Int, part: String = "/uploads/"): List<String> {
        val deadline = System.currentTimeMillis() + 20_000
        while (uploadPaths(part).size < count && System.currentTimeMillis() < deadline) Thread.sleep(100)
        Thread.sleep(300)
        return uploadPaths(part)
    }

    /**
     * Sends a subresource request with empty headers, so any cookie or user agent on an outgoing
     * fetch must come from the cache code itself.
     */
    private fun intercept(url: String, method: String = "GET"): WebResourceResponse? =
        client.shouldInterceptRequest(webView, request(url, mainFrame = false, method = method))

    @Test
    fun bundledImageIsServedFromAssetsThenFromMemory() {
        // The PNG ships in assets under the URL's own path, so the expected bytes are read
        // straight from there.
        val asset = rule.activity.assets.open("uploads/branding/logo_1792827323.png").use { it.readBytes() }
        val response = intercept("https://panel.example/uploads/branding/logo_1792827323.png")!!
        assertEquals("image/png", response.mimeType)
        assertArrayEquals(asset, response.data.readBytes())
        // Assets are looked up case-sensitively, memory by the lowercased path: only memory has this one.
        val fromMemory = intercept("https://panel.example/uploads/branding/LOGO_1792827323.png")!!
        assertArrayEquals(asset, fromMemory.data.readBytes())
        assertFalse(uploadsRequested().any { "LOGO" in it })
    }

    @Test
    fun uncachedImageIsFetchedWithCookieAndUserAgentThenServedFromDisk() {
        // The cookie is set on the site's origin so the cache's own fetch has one to copy into its
        // request.
        CookieManager.getInstance().setCookie("https://panel.example", "session=abc123")
        val url = "https://panel.example/uploads/avatars/member_${System.nanoTime()}.jpg"
        val response = intercept(url)!!
        assertEquals("image/jpeg", response.mimeType)
        val bytes = response.data.readBytes()
        // single fails if the image was fetched zero times or more than once; the path after
        // "example" picks its line out of the log.
        val noted = uploadsRequested().single { url.substringAfter("example") in it }
        assertTrue(noted, noted.contains("Cookie: session=abc123"))
        assertTrue(noted, noted.endsWith("User-Agent: " + webView.settings.userAgentString))
        assertFalse(noted.contains("; wv"))

        // The disk cache stores each image as a .bin file with a .meta sibling holding its MIME
        // type. The .bin file is found here by its content, not its name.
        val data = File(rule.activity.cacheDir, "shop_uploads_cache").listFiles()!!.single { it.readBytes().contentEquals(bytes) }
        assertEquals("image/jpeg", File(data.path.replace(".bin", ".meta")).readText())
        // A new UploadsImageCache with a null second argument cannot use the first instance's
        // memory. Because the fetch count below stays at one, the bytes must come from disk.
        val fromDisk = UploadsImageCache(rule.activity).interceptImageRequest(url, null)!!
        assertArrayEquals(bytes, fromDisk.data.readBytes())
        assertEquals(1, uploadsRequested().count { url.substringAfter("example") in it })
    }

    @Test
    fun largeImageIsReEncodedOnlyWhenSmaller() {
        // A plain uncompressed 1200x400 bitmap (1.4 MB) shrinks when re-encoded.
        val plain = intercept("https://panel.example/uploads/banners/plain_${System.nanoTime()}.bmp")!!
        // 1200 × 400 × 3 bytes is the raw RGB size, and the WebP result must come in under it.
        assertEquals("image/webp", plain.mimeType)
        assertTrue(plain.data.readBytes().size < 1200 * 400 * 3)
        // A grainy PNG does not: its own bytes come back.
        val url = "https://panel.example/uploads/banners/grainy_${System.nanoTime()}.png"
        val grainy = intercept(url)!!
        assertEquals("image/png", grainy.mimeType)
        // The URL is fetched again directly to get the server's bytes, which must come back
        // unchanged when re-encoding would not save space.
        assertArrayEquals(java.net.URL(url).readBytes(), grainy.data.readBytes())
    }

    @Test
    fun otherRequestsPassThrough() {
        // Four requests that must be declined: a POST, a path outside /uploads/, another host, and
        // a .txt file under a missing folder. Each returns null, and no fetch of a.png may appear.
        assertNull(intercept("https://panel.example/uploads/avatars/a.png", method = "POST"))
        assertNull(intercept("https://panel.example/orders"))
        assertNull(intercept("https://cdn.elsewhere.example/uploads/avatars/a.png"))
        assertNull(intercept("https://panel.example/uploads/missing/gone.txt"))
        assertTrue(uploadsRequested().none { "a.png" in it })
    }

    @Test
    fun anotherHostsImageIsNotServedForTheSitesImageOfThatPath() {
        val path = "/uploads/avatars/member_${System.nanoTime()}.png"
        // The same path is fetched from another host first, so a cache keyed only by path would
        // return these bytes for the site's request.
        val foreign = intercept("https://cdn.test$path?site=panel.example")!!.data.readBytes()
        val own = intercept("https://panel.example$path")!!.data.readBytes()
        assertArrayEquals(java.net.URL("https://panel.example$path").readBytes(), own)
        assertFalse(own.contentEquals(foreign))
    }

    @Test
    fun startUpPreloadCachesTheLoginPagesFirstFifteenUploadImages() {
        // The preload starts with the activity, so this test only waits. Eleven distinct paths are
        // expected: one avatar, one banner and nine gallery items.
        val fetched = waitForUploads(11)
        val gallery = (1..9).map { "/uploads/gallery/item_%02d.png".format(it) }
        assertEquals(listOf("/uploads/avatars/staff_01.png", "/uploads/banners/promo_wide.png") + gallery, fetched.sorted())
        // The item_09 fetch count is compared before and after the intercept to show it was
        // answered from the preload's cache with no new request.
        val before = uploadsRequested().count { "item_09" in it }
        assertNotNull(intercept("https://panel.example/uploads/gallery/item_09.png"))
        assertEquals(before, uploadsRequested().count { "item_09" in it })
    }

    @Test
    fun bridgeHandsPageImagesToThePrefetch() {
        // A page start and finish run first, so the bridge call happens after a page has loaded.
        client.onPageStarted(webView, "https://panel.example/orders", null)
        client.onPageFinished(webView, "https://panel.example/orders")
        val bridge = shadowOf(webView).getJavascriptInterface("BataviaTouchBridge") as BataviaTouchBridge
        // The URLs are joined by "|". The empty pieces from "||" and from the trailing "|" must be
        // skipped, leaving exactly two prefetches.
        bridge.cacheUploadImages("https://panel.example/uploads/avatars/bridge_a.png||https://panel.example/uploads/avatars/bridge_b.png|")
        val prefetched = waitForUploads(2, "bridge_")
        assertEquals(listOf("/uploads/avatars/bridge_a.png", "/uploads/avatars/bridge_b.png"), prefetched.sorted())
    }
}
