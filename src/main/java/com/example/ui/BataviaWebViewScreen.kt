/*
 * Hosts the panel website in a full-screen WebView inside Compose, with a native pull-to-refresh
 * gesture, a connection banner, offline and server-error fallbacks and a splash overlay. The view
 * model's uiState drives the UI, and the screen sends it web events: load progress, server errors,
 * pull and retry requests. The embedded script detects server error pages, sends root landing
 * pages to login, collects /uploads/ image URLs, reports whether Bootstrap overlays are open and
 * re-fetches the page every 6 seconds to patch selected DOM regions in place. The script calls
 * back through the "BataviaTouchBridge" JavaScript interface. Native code acts on those calls only
 * while bridgePageUrl is an https panel page. The touch listener writes pullFraction, which
 * PullToRefreshCapsuleIndicator renders, and webViewRef is the one handle that the back handler,
 * the trigger effects and disposal all share.
 */
package com.example.ui

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.R
import com.example.network.UploadsImageCache
import com.example.ui.components.ConnectionStatusBanner
import com.example.ui.components.OfflineAndErrorScreen
import com.example.ui.components.SplashLoadingOverlay
import com.example.ui.theme.CarbonBlack
import com.example.ui.theme.ElectricBlue
import com.example.ui.theme.IceCyanBlue
import com.example.ui.theme.MidnightBlueSurface
import com.example.ui.theme.ObsidianBlack
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs

// Injected after every page load: server error detection, landing page redirect,
// /uploads/ image caching, Bootstrap overlay tracking and periodic realtime DOM sync.
private const val BOOTSTRAP_AND_REALTIME_SYNC_JS = """
(function() {
    try {
        // 1. Detect Cloudflare / Server Down Error Page in DOM (500, 502, 503, 504, 520-530)
        var pageTitle = (document.title || '').toLowerCase();
        var cfErrorBox = document.querySelector('#cf-error-details, .cf-error-overview, #cf-wrapper .cf-error-type');
        var cfCodeEl = document.querySelector('.cf-error-code, #cf-error-details h1 span.code-label');
        if (cfErrorBox ||
            pageTitle.indexOf('502: bad gateway') !== -1 ||
            pageTitle.indexOf('503: service') !== -1 ||
            pageTitle.indexOf('504: gateway') !== -1 ||
            pageTitle.indexOf('520:') !== -1 ||
            pageTitle.indexOf('521:') !== -1 ||
            pageTitle.indexOf('522:') !== -1 ||
            pageTitle.indexOf('523:') !== -1 ||
            pageTitle.indexOf('524:') !== -1 ||
            pageTitle.indexOf('web server is down') !== -1 ||
            pageTitle.indexOf('connection timed out') !== -1 ||
            pageTitle.indexOf('origin is unreachable') !== -1) {
            var codeMatch = (document.title + ' ' + (cfCodeEl ? cfCodeEl.innerText : '')).match(/\b(5\d\d)\b/);
            var detectedCode = codeMatch ? parseInt(codeMatch[1], 10) : 521;
            if (window.BataviaTouchBridge && window.BataviaTouchBridge.reportCloudflareError) {
                window.BataviaTouchBridge.reportCloudflareError(detectedCode, document.title || 'Cloudflare Server Error');
            }
            return;
        }

        // 2. Redirect root landing page to /login
        var path = window.location.pathname.replace(/\/+$/, '').toLowerCase();
        if (window.location.hostname.indexOf('panel.example') !== -1 &&
            (path === '' || path === '/index' || path === '/index.php' || path === '/index.html' || path === '/landing' || path === '/welcome')) {
            window.location.replace('https://panel.example/login');
            return;
        }

        // 3. Optimize all /uploads/ images (logos, banners, icons) & send URLs to native Disk/RAM Cache
        var optimizeUploadImages = function() {
            var imgs = document.querySelectorAll('img');
            var uploadUrls = [];
            for (var i = 0; i < imgs.length; i++) {
                var img = imgs[i];
                img.setAttribute('decoding', 'async');
                var fullSrc = img.src || img.getAttribute('src') || '';
                if (fullSrc.toLowerCase().indexOf('/uploads/') !== -1) {
                    img.style.willChange = 'transform';
                    img.style.transform = 'translateZ(0)';
                    img.style.backfaceVisibility = 'hidden';
                    uploadUrls.push(fullSrc);
                }
            }
            if (uploadUrls.length > 0 && window.BataviaTouchBridge && window.BataviaTouchBridge.cacheUploadImages) {
                window.BataviaTouchBridge.cacheUploadImages(uploadUrls.join('|'));
            }
        };
        optimizeUploadImages();

        // Rewrite only plain landing page links (never touch Bootstrap data-bs-toggle or # anchors)
        var rewriteLinks = function() {
            var anchors = document.querySelectorAll('a[href]');
            for (var i = 0; i < anchors.length; i++) {
                var a = anchors[i];
                if (a.hasAttribute('data-bs-toggle') ||
                    a.hasAttribute('data-toggle') ||
                    a.hasAttribute('data-bs-target') ||
                    a.hasAttribute('data-target') ||
                    a.getAttribute('role') === 'button') {
                    continue;
                }
                var rawHref = (a.getAttribute('href') || '').trim();
                if (rawHref.indexOf('#') === 0 || rawHref.toLowerCase().indexOf('javascript:') === 0) {
                    continue;
                }
                if (rawHref === '/' ||
                    rawHref === 'https://panel.example' ||
                    rawHref === 'https://panel.example/' ||
                    rawHref === 'http://panel.example' ||
                    rawHref === 'http://panel.example/' ||
                    rawHref === 'https://www.panel.example' ||
                    rawHref === 'https://www.panel.example/') {
                    a.setAttribute('href', 'https://panel.example/login');
                }
            }
        };
        rewriteLinks();

        // If Bootstrap 5 JS failed to load, reload it cleanly
        if (typeof window.bootstrap === 'undefined' && !window.__bataviaLoadingBs) {
            window.__bataviaLoadingBs = true;
            var bsScript = document.createElement('script');
            bsScript.src = 'https://cdn.jsdelivr.net/npm/bootstrap@5.3.3/dist/js/bootstrap.bundle.min.js';
            document.head.appendChild(bsScript);
        }

        if (window.__bataviaBootstrapFixed) return;
        window.__bataviaBootstrapFixed = true;

        var style = document.createElement('style');
        style.innerHTML = `
            [data-bs-toggle], [data-toggle], [data-bs-target], [data-target],
            .navbar-toggler, .menu-toggle, .sidebar-toggle, .btn-close {
                cursor: pointer !important;
                pointer-events: auto !important;
                touch-action: manipulation !important;
            }
            img[src*="/uploads/"] {
                transform: translateZ(0);
                backface-visibility: hidden;
            }
        `;
        if (document.head) {
            document.head.appendChild(style);
        }

        var isOverlayCurrentlyOpen = function() {
            return document.querySelector('.offcanvas.show, .offcanvas.showing, .modal.show, .navbar-collapse.show, .swal2-shown') !== null;
        };

        var checkOverlayStatus = function() {
            try {
                if (window.BataviaTouchBridge && window.BataviaTouchBridge.setOverlayActive) {
                    window.BataviaTouchBridge.setOverlayActive(isOverlayCurrentlyOpen());
                }
            } catch (e) {}
        };

        document.addEventListener('shown.bs.offcanvas', checkOverlayStatus);
        document.addEventListener('hidden.bs.offcanvas', checkOverlayStatus);
        document.addEventListener('shown.bs.modal', checkOverlayStatus);
        document.addEventListener('hidden.bs.modal', checkOverlayStatus);
        document.addEventListener('shown.bs.collapse', checkOverlayStatus);
        document.addEventListener('hidden.bs.collapse', checkOverlayStatus);

        document.addEventListener('click', function(e) {
            setTimeout(checkOverlayStatus, 220);
            var trigger = e.target.closest('[data-bs-toggle="offcanvas"], [data-toggle="offcanvas"]');
            if (trigger) {
                var targetSelector = trigger.getAttribute('data-bs-target') ||
                                     trigger.getAttribute('data-target') ||
                                     trigger.getAttribute('href');
                if (targetSelector && targetSelector.indexOf('#') === 0 && targetSelector.length > 1) {
                    var targetEl = document.querySelector(targetSelector);
                    if (targetEl) {
                        setTimeout(function() {
                            var isActive = targetEl.classList.contains('show') ||
                                           targetEl.classList.contains('showing') ||
                                           targetEl.classList.contains('hiding');
                            if (!isActive) {
                                if (window.bootstrap && window.bootstrap.Offcanvas) {
                                    window.bootstrap.Offcanvas.getOrCreateInstance(targetEl).show();
                                } else {
                                    targetEl.classList.add('show');
                                    targetEl.style.visibility = 'visible';
                                }
                                checkOverlayStatus();
                            }
                        }, 180);
                    }
                }
            }
        }, false);

        // =========================================================================
        // REAL-TIME AUTO-SYNC ENGINE (Preserving /uploads/ images without re-rendering)
        // =========================================================================
        var isSyncInProgress = false;
        var lastTypingTime = 0;

        document.addEventListener('input', function() {
            lastTypingTime = Date.now();
        }, true);
        document.addEventListener('change', function() {
            lastTypingTime = Date.now();
        }, true);

        var isUserEditingForm = function() {
            if (Date.now() - lastTypingTime < 4000) return true;
            var active = document.activeElement;
            if (!active) return false;
            var tag = (active.tagName || '').toUpperCase();
            if (tag === 'INPUT' || tag === 'TEXTAREA' || tag === 'SELECT' || active.isContentEditable) {
                return true;
            }
            if (document.querySelector('.select2-container--open, .dropdown-menu.show')) {
                return true;
            }
            return false;
        };

        var syncSelectors = [
            'table tbody',
            '.badge',
            '.stat-value',
            '.balance-amount',
            '.user-balance',
            '[id*="balance"]',
            '[class*="balance"]',
            '[id*="saldo"]',
            '[class*="saldo"]',
            '.alert',
            '.notification-badge',
            '.ticket-messages',
            '.chat-messages',
            '.order-status',
            '.card-title',
            '.card-value',
            'h2.fw-bold',
            'h3.fw-bold',
            'h4.fw-bold'
        ];

        var performRealtimeSync = function() {
            if (isSyncInProgress || document.hidden) return;
            if (isOverlayCurrentlyOpen() || isUserEditingForm()) return;

            isSyncInProgress = true;
            var fetchUrl = window.location.href;
            var sep = fetchUrl.indexOf('?') === -1 ? '?' : '&';
            var cacheBustUrl = fetchUrl.split('#')[0] + sep + '_rt=' + Date.now();

            fetch(cacheBustUrl, {
                method: 'GET',
                credentials: 'same-origin',
                cache: 'no-store',
                headers: {
                    'Cache-Control': 'no-cache, no-store, must-revalidate',
                    'Pragma': 'no-cache'
                }
            })
            .then(function(response) {
                if (response.status >= 500 && response.status <= 599) {
                    isSyncInProgress = false;
                    if (window.BataviaTouchBridge && window.BataviaTouchBridge.reportCloudflareError) {
                        window.BataviaTouchBridge.reportCloudflareError(response.status, 'Server Error ' + response.status);
                    }
                    return null;
                }
                if (!response.ok) {
                    isSyncInProgress = false;
                    return null;
                }
                if (response.redirected && response.url) {
                    var redirectedUri = new URL(response.url);
                    if (redirectedUri.pathname !== window.location.pathname &&
                        redirectedUri.pathname !== '/') {
                        window.location.href = response.url;
                        return null;
                    }
                }
                return response.text();
            })
            .then(function(htmlText) {
                isSyncInProgress = false;
                if (!htmlText || isOverlayCurrentlyOpen() || isUserEditingForm()) return;

                var parser = new DOMParser();
                var newDoc = parser.parseFromString(htmlText, 'text/html');
                if (!newDoc || !newDoc.body) return;

                var newCsrfMeta = newDoc.querySelector('meta[name="csrf-token"]');
                var curCsrfMeta = document.querySelector('meta[name="csrf-token"]');
                if (newCsrfMeta && curCsrfMeta) {
                    var tokenVal = newCsrfMeta.getAttribute('content');
                    if (tokenVal) {
                        curCsrfMeta.setAttribute('content', tokenVal);
                        var tokenInputs = document.querySelectorAll('input[name="_token"]');
                        for (var t = 0; t < tokenInputs.length; t++) {
                            tokenInputs[t].value = tokenVal;
                        }
                    }
                }

                var combinedSelector = syncSelectors.join(', ');
                var currentNodes = document.querySelectorAll(combinedSelector);
                var newNodes = newDoc.querySelectorAll(combinedSelector);

                if (currentNodes.length === newNodes.length) {
                    for (var idx = 0; idx < currentNodes.length; idx++) {
                        var curEl = currentNodes[idx];
                        var newEl = newNodes[idx];
                        if (curEl.querySelector('input:focus, textarea:focus, select:focus')) {
                            continue;
                        }
                        if (curEl.innerHTML !== newEl.innerHTML) {
                            curEl.innerHTML = newEl.innerHTML;
                            optimizeUploadImages();
                        }
                        if (curEl.className !== newEl.className) {
                            curEl.className = newEl.className;
                        }
                    }
                }
            })
            .catch(function() {
                isSyncInProgress = false;
            });
        };

        window.__bataviaForceRealtimeSync = performRealtimeSync;

        setInterval(performRealtimeSync, 6000);

        document.addEventListener('visibilitychange', function() {
            if (!document.hidden) {
                performRealtimeSync();
            }
        });
        window.addEventListener('online', performRealtimeSync);
    } catch (err) {}
})();
"""

/**
 * True for the site's root / landing page URLs, which the app never shows.
 * Blank, `javascript:` and fragment URLs are never treated as landing pages.
 */
fun isBataviaLandingPage(url: String?): Boolean {
    // Null, empty and whitespace-only input is rejected first, so the later trim and parse only
    // see real text.
    if (url.isNullOrBlank()) return false
    val trimmed = url.trim()
    if (trimmed.startsWith("javascript:", ignoreCase = true)) return false
    // Any URL with a fragment marker anywhere is rejected, so the bare "#" anchors and in-page
    // hash links that the injected script skips are never mistaken for the landing page.
    if (trimmed.startsWith("#") || trimmed.contains("#")) return false
    return try {
        val uri = Uri.parse(trimmed)
        val host = uri.host?.lowercase(Locale.ROOT)?.removePrefix("www.") ?: return false
        if (host != "panel.example") return false
        // A missing path becomes "" and counts as the root. Trailing slashes are trimmed before
        // the lowercased compare, so a path of "/Welcome//" becomes "/welcome" and matches, while
        // "/welcome/extra" does not.
        val normalizedPath = uri.path?.trimEnd('/')?.lowercase(Locale.ROOT) ?: ""
        normalizedPath.isEmpty() ||
            normalizedPath == "/index" ||
            normalizedPath == "/index.php" ||
            normalizedPath == "/index.html" ||
            normalizedPath == "/landing" ||
            normalizedPath == "/welcome"
    } catch (e: Exception) {
        // A URL the parser cannot handle is treated as not a landing page, so callers fall back to
        // their normal navigation.
        false
    }
}

/**
 * Both ends of the range are inclusive: 500, 521 and 599 return true, while 499 and 600 return
 * false.
 */
fun isCloudflareOrServerErrorStatus(statusCode: Int): Boolean = statusCode in 500..599

/** True when [url] is an https page of the panel site itself. */
private fun isBataviaPanelPage(url: String?): Boolean {
    // Accepts any path on the panel host, landing pages included, as long as the scheme is https,
    // compared case-insensitively. An http URL or a URL with no host returns false.
    if (url.isNullOrBlank()) return false
    val uri = Uri.parse(url.trim())
    if (!"https".equals(uri.scheme, ignoreCase = true)) return false
    val host = uri.host?.lowercase(Locale.ROOT)?.removePrefix("www.") ?: return false
    return host == "panel.example"
}

/**
 * Full-screen WebView screen with pull-to-refresh, connection banner,
 * offline / server error fallback and a splash overlay.
 */
@Composable
fun BataviaWebViewScreen(
    viewModel: BataviaViewModel,
    uploadsImageCache: UploadsImageCache,
    modifier: Modifier = Modifier,
) {
    // Lifecycle-aware collection: the screen recomposes whenever the view model publishes new
    // state. The touch listener and the back handler also read uiState to decide whether a gesture
    // or Back is allowed.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val density = LocalDensity.current

    // Holds the single WebView that the AndroidView factory creates. It is null before that and
    // again after disposal, so every user guards with a null check or a safe call.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // Holds the WebView's pending file-chooser callback between onShowFileChooser and the picker
    // result. Each stored callback is answered once, with either a URI or null, and then cleared.
    val fileUploadCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }

    // Pull-to-refresh gesture tracking (up to ~96dp / full threshold = 1.0)
    val pullThresholdPx = remember(density) { with(density) { 96.dp.toPx() } }
    // Pull progress, where 0 is at rest and 1 means the 96dp threshold past the arming slop has
    // been reached. It can go up to 1.35 during an over-pull. The touch listener writes it, and
    // the capsule indicator reads it.
    val pullFraction = remember { mutableFloatStateOf(0f) }
    // True while a Bootstrap offcanvas/modal/navbar or SweetAlert is open —
    // blocks pull-to-refresh so the native pull gesture never interferes with
    // the sidebar drawer.
    val isBootstrapOverlayOpen = remember { mutableStateOf(false) }


    // The DisposableEffect below is keyed on this owner, so its observer moves to a new owner if
    // the composition gets one.
    val lifecycleOwner = LocalLifecycleOwner.current

    // Force a realtime page sync whenever the app resumes
    DisposableEffect(lifecycleOwner) {
        // On each ON_RESUME the observer calls the sync function that the injected script stores
        // on window. The guard makes this a no-op on pages where the script has not run, and the
        // null callback means no result is awaited.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                webViewRef.value?.evaluateJavascript(
                    "if (window.__bataviaForceRealtimeSync) window.__bataviaForceRealtimeSync();",
                    null
                )
            }
        }
        // Registered here and removed in onDispose, so the observer never calls into the WebView
        // after the screen leaves the composition.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            // Removing the observer on dispose keeps the lifecycle from holding a reference to
            // this composition's webViewRef.
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // File upload picker if input[type=file] requested
    val filePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        val callback = fileUploadCallback.value
        // A picked file goes back to the page as a one-element array. A null uri means the user
        // cancelled, and the callback then gets null so the page's file input resets instead of
        // waiting.
        if (uri != null) {
            callback?.onReceiveValue(arrayOf(uri))
        } else {
            callback?.onReceiveValue(null)
        }
        // Cleared after answering, so a later chooser request does not deliver a second result to
        // an already-answered callback.
        fileUploadCallback.value = null
    }

    // Hardware Back key Navigation interception.
    // The landing page is never shown: if the previous history entry is a
    // landing-page URL, Back loads /login instead (or does nothing when already
    // on login), so the landing page never reappears from the history stack.
    BackHandler(enabled = uiState.canGoBack && uiState.isConnected && !uiState.hasWebError) {
        // The handler is only enabled while the WebView has history, the device is online and no
        // web error is shown. In every other case Back falls through to the system, for example to
        // close the activity.
        val wv = webViewRef.value
        if (wv != null) {
            // Peek at the back-forward list to check if the previous entry is the landing page.
            val history = wv.copyBackForwardList()
            // Example: with history [landing, dashboard] and currentIndex 1, prevIndex is 0. That
            // entry is the landing page, so Back loads the home URL instead of calling goBack. A
            // prevIndex of -1 skips the check.
            val prevIndex = history.currentIndex - 1
            if (prevIndex >= 0) {
                // A missing entry or URL becomes "". The landing-page check rejects blank input,
                // so this case falls through to normal back navigation.
                val prevUrl = history.getItemAtIndex(prevIndex)?.url ?: ""
                if (isBataviaLandingPage(prevUrl)) {
                    // Previous page is the landing page — redirect to /login instead.
                    val currentUrl = wv.url ?: ""
                    // A plain substring test: any current URL containing "/login" counts as
                    // already on login, and Back then does nothing, so repeated presses cannot
                    // loop into the landing page.
                    if (!currentUrl.contains("/login")) {
                        wv.loadUrl(BATAVIA_HOME_URL)
                    }
                    // If already on login, do nothing.
                    return@BackHandler
                }
            }
            // Normal back navigation within non-landing pages.
            if (wv.canGoBack()) {
                // canGoBack is checked again at the moment of the press, because the enabled flag
                // comes from uiState and may lag behind the WebView's real history.
                wv.goBack()
            }
        }
    }

    // Execute reload trigger
    LaunchedEffect(uiState.reloadTriggerCount) {
        // The effect re-runs each time the counter changes. The > 0 guard skips the first
        // composition, where the counter has not been bumped yet.
        if (uiState.reloadTriggerCount > 0) {
            val wv = webViewRef.value
            if (wv != null) {
                val currentUrl = wv.url
                // Example: with a current URL of "about:blank", null or a landing page, the target
                // is the home URL. Any other page keeps its own URL.
                val targetUrl = if (!currentUrl.isNullOrBlank() && currentUrl != "about:blank" && !isBataviaLandingPage(currentUrl)) {
                    currentUrl
                } else {
                    BATAVIA_HOME_URL
                }
                // A usable page is reloaded in place, which keeps its history entry. Otherwise
                // loadUrl is called, because reloading a blank or landing page would show exactly
                // what the app avoids.
                if (currentUrl != null && currentUrl != "about:blank" && !isBataviaLandingPage(currentUrl)) {
                    wv.reload()
                } else {
                    // No usable page or on the landing page: load /login instead of reloading
                    wv.loadUrl(targetUrl)
                }
            }
        }
    }

    // Execute home trigger — the landing page is never shown; go straight to /login.
    LaunchedEffect(uiState.homeTriggerCount) {
        // Like the reload trigger, this only acts after the counter has been bumped at least once,
        // and each bump loads the home URL again even if it is already showing.
        if (uiState.homeTriggerCount > 0) {
            webViewRef.value?.loadUrl(BATAVIA_HOME_URL)
        }
    }

    // Children stack in declaration order, so the splash overlay declared last covers the banner,
    // the WebView and the error screens.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(ObsidianBlack)
    ) {
        // Core Layout container respecting safe cutout area:
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
        ) {
            // ── Connection Status Banner (Offline / Online) ──────────────────────
            ConnectionStatusBanner(
                isConnected = uiState.isConnected,
                showReconnectedBanner = uiState.showReconnectedBanner,
                onRetryClick = { viewModel.retryConnectionAndReload() }
            )

            // weight(1f) gives this box the height left under the connection banner, so the banner
            // pushes the page down instead of covering it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .weight(1f)
            ) {
                // WebView hosting the site
                AndroidView(
                    factory = { ctx ->
                        val gestureSlop = ViewConfiguration.get(ctx).scaledTouchSlop
                        var gestureTouchX = 0f
                        var gestureTouchY = 0f
                        var gestureWatchingTop = false
                        var gestureRefreshing = false
                        // Main-frame URL of the page currently shown, read from the JS bridge thread.
                        val bridgePageUrl = AtomicReference<String?>(null)

                        WebView(ctx).apply {
                            // The shared reference is set inside the factory, before any page
                            // loads, so effects and callbacks can reach the view as soon as it
                            // exists.
                            webViewRef.value = this
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )

                            // Dark background to avoid white flashes before the page paints
                            setBackgroundColor(ObsidianBlack.toArgb())

                            // Hardware-accelerated layer
                            setLayerType(View.LAYER_TYPE_HARDWARE, null)

                            // ── Touch / Click input ─────────────────────────────────────────
                            // Make sure the WebView can take focus and receive taps.
                            isFocusable = true
                            // Focus in touch mode is needed for taps on page inputs to bring up
                            // the keyboard and receive typed text.
                            isFocusableInTouchMode = true
                            isClickable = true
                            isEnabled = true
                            // Initial focus is taken when the view is created. The touch listener
                            // asks for focus again on later taps if it has been lost.
                            requestFocus(View.FOCUS_DOWN)

                            // JavaScript bridge: lets the injected JS tell native whether
                            // any Bootstrap offcanvas/modal is open (so pull-to-refresh never
                            // fires over the sidebar), report server errors and hand over
                            // /uploads/ image URLs for caching. Calls are only acted on while
                            // an https page of the panel site is shown.
                            addJavascriptInterface(
                                BataviaTouchBridge(
                                    onOverlayStateChanged = { open ->
                                        if (isBataviaPanelPage(bridgePageUrl.get())) {
                                            // JavaScript-interface callbacks are invoked on a
                                            // WebView background thread, not the main thread. That
                                            // is why the page URL lives in an AtomicReference and
                                            // every callback re-checks it before touching state.
                                            isBootstrapOverlayOpen.value = open
                                        }
                                    },
                                    onCloudflareErrorDetected = { code, desc ->
                                        if (isBataviaPanelPage(bridgePageUrl.get())) {
                                            // A status code and description reported by the page
                                            // script are passed to the view model, which decides
                                            // whether the server-error screen is shown.
                                            viewModel.onCloudflareOrServerError(code, desc)
                                        }
                                    },
                                    onDiscoveredUploadUrls = { urls ->
                                        if (isBataviaPanelPage(bridgePageUrl.get())) {
                                            // Receives the upload image URLs that the script joins
                                            // with "|", and hands them to the cache's async
                                            // prefetch so the bridge thread is not blocked.
                                            uploadsImageCache.prefetchUrlsAsync(urls)
                                        }
                                    }
                                ),
                                "BataviaTouchBridge"
                            )


                            // Remove the interference of intercepting touch gesture events on container levels:
                            setOnTouchListener { v, event ->
                                val targetView = v as WebView
                                // Re-assert focus if touched directly
                                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                                    // Focus is re-requested only on ACTION_DOWN, once per gesture,
                                    // not on every move event.
                                    if (!targetView.hasFocus()) {
                                        targetView.requestFocus()
                                    }
                                }

                                // Scroll-boundary aware pull-to-refresh activation + gesture tracking
                                when (event.actionMasked) {
                                    // Gesture start: the touch point is saved, and watching for a
                                    // pull is armed only when the page is scrolled to the very
                                    // top, no overlay is open, no refresh is running and the
                                    // splash is gone.
                                    MotionEvent.ACTION_DOWN -> {
                                        gestureTouchX = event.x
                                        gestureTouchY = event.y
                                        gestureWatchingTop = targetView.scrollY == 0 &&
                                            !isBootstrapOverlayOpen.value &&
                                            !uiState.isPullRefreshing &&
                                            !uiState.isSplashVisible
                                        // Each new touch starts unarmed, so state left from an
                                        // earlier gesture cannot trigger a refresh.
                                        gestureRefreshing = false
                                    }
                                    MotionEvent.ACTION_MOVE -> {
                                        // Moves are ignored unless this gesture started in an
                                        // armable state.
                                        if (gestureWatchingTop) {
                                            // If the page scrolls away from the top or a drawer
                                            // opens mid-gesture, watching stops for the rest of
                                            // this gesture and the indicator drops back to 0.
                                            if (targetView.scrollY > 0 || isBootstrapOverlayOpen.value) {
                                                gestureWatchingTop = false
                                                gestureRefreshing = false
                                                pullFraction.floatValue = 0f
                                            } else {
                                                // Both deltas are measured from the ACTION_DOWN
                                                // point, not from the previous move event.
                                                val deltaDown = event.y - gestureTouchY
                                                val deltaSide = abs(event.x - gestureTouchX)
                                                // Long activation slop so only an intentional, strictly-vertical
                                                // pull past the top edge arms the refresh gesture.
                                                if (!gestureRefreshing && deltaDown > gestureSlop * 2.2f && deltaDown > deltaSide * 1.6f) {
                                                    // Example: with a touch slop of 16px, the finger
                                                    // must travel more than 35.2px down. With 20px of
                                                    // sideways drift it must also travel more than 32px
                                                    // down, so diagonal swipes never arm.
                                                    gestureRefreshing = true
                                                }
                                                if (gestureRefreshing) {
                                                    // The arming distance is subtracted so the indicator
                                                    // starts at 0 instead of jumping.
                                                    val effective = (deltaDown - gestureSlop * 2.2f).coerceAtLeast(0f)
                                                    // Example: at density 2 the threshold is 192px, so a
                                                    // downward travel of 227.2px with slop 16 gives
                                                    // (227.2 − 35.2) / 192 = 1.0. Values are capped at
                                                    // 1.35.
                                                    pullFraction.floatValue = (effective / pullThresholdPx).coerceIn(0f, 1.35f)
                                                }
                                            }
                                        }
                                    }
                                    // ACTION_CANCEL resets state just like ACTION_UP, but only a
                                    // real finger lift can trigger a refresh.
                                    MotionEvent.ACTION_UP,
                                    MotionEvent.ACTION_CANCEL -> {
                                        if (gestureRefreshing) {
                                            // A refresh fires only when the armed pull reached at
                                            // least the full threshold at release. A release at
                                            // 0.9 just snaps the indicator back.
                                            val triggered = pullFraction.floatValue >= 1f &&
                                                event.actionMasked == MotionEvent.ACTION_UP
                                            pullFraction.floatValue = 0f
                                            gestureRefreshing = false
                                            gestureWatchingTop = false
                                            if (triggered) {
                                                // The view model is only called after all local
                                                // gesture state has been reset, so the indicator
                                                // shows the view model's refreshing state and not a
                                                // leftover pull.
                                                viewModel.triggerPullToRefresh()
                                            }
                                        } else {
                                            // An unarmed gesture still clears the fraction and the
                                            // watch flag, so a cancelled scroll cannot leave the
                                            // indicator partly visible.
                                            pullFraction.floatValue = 0f
                                            gestureWatchingTop = false
                                        }
                                    }
                                }

                                // Keep parents from intercepting so taps/scrolls reach the WebView.
                                targetView.parent?.requestDisallowInterceptTouchEvent(true)
                                // Return false so the WebView can still consume the event for rendering clicks/scrolls
                                false
                            }

                            // Strip the WebView marker from the default user agent:
                            val baseUa = settings.userAgentString
                            // The "; wv" token is removed from the WebView's default user agent.
                            // The resulting string is also passed to the web view client, so both
                            // share the same value.
                            val customUa = baseUa.replace("; wv", "")

                            // The settings below are applied before the first loadUrl, so the
                            // first page already runs with JavaScript and DOM storage enabled.
                            settings.apply {
                                javaScriptEnabled = true
                                // DOM storage and the database flag let the site keep session and
                                // local data between page loads.
                                domStorageEnabled = true
                                databaseEnabled = true
                                allowFileAccess = true
                                allowContentAccess = true
                                loadsImagesAutomatically = true
                                blockNetworkImage = false
                                useWideViewPort = true
                                loadWithOverviewMode = true
                                // Scripts may open windows without a user gesture. Because
                                // multiple windows are turned off just below, such requests stay
                                // in this same WebView.
                                javaScriptCanOpenWindowsAutomatically = true
                                mediaPlaybackRequiresUserGesture = false
                                // Compatibility mode lets the WebView decide which insecure
                                // subresources it will still load on https pages.
                                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                                cacheMode = WebSettings.LOAD_DEFAULT
                                setSupportMultipleWindows(false)
                                // Zoom is turned off entirely, so pinch gestures never compete
                                // with the pull-to-refresh tracking.
                                setSupportZoom(false)
                                builtInZoomControls = false
                                displayZoomControls = false
                                userAgentString = customUa
                            }

                            // Enable Cookies & session persistence
                            val webView = this
                            // CookieManager is process-wide, so accepting cookies here applies to
                            // every WebView in the app. The third-party setting applies to this
                            // view only.
                            CookieManager.getInstance().apply {
                                setAcceptCookie(true)
                                // With third-party cookies accepted, embedded content from other
                                // origins can keep its own session cookies.
                                setAcceptThirdPartyCookies(webView, true)
                            }

                            // Hand downloads to an external app
                            setDownloadListener { url, _, _, _, _ ->
                                try {
                                    // Each download URL is opened with an ACTION_VIEW intent for
                                    // another app to handle. If no app can handle it, the
                                    // exception is swallowed and nothing happens.
                                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    ctx.startActivity(intent)
                                } catch (e: Exception) { }
                            }

                            // WebChromeClient Hooks: load progress and file chooser
                            webChromeClient = object : WebChromeClient() {
                                // The WebView reports progress from 0 to 100, and this forwards
                                // each value to the view model, which drives the top progress bar
                                // and the splash progress.
                                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                                    super.onProgressChanged(view, newProgress)
                                    viewModel.onWebProgressChanged(newProgress)
                                }

                                // Returning true promises the WebView that filePathCallback will
                                // be called later. Returning false tells it no chooser was shown.
                                override fun onShowFileChooser(
                                    webView: WebView?,
                                    filePathCallback: ValueCallback<Array<Uri>>?,
                                    fileChooserParams: FileChooserParams?
                                ): Boolean {
                                    // Cancel a pending request before starting a new one
                                    fileUploadCallback.value?.onReceiveValue(null)
                                    // A previous pending callback has already been answered with
                                    // null by this point, so storing the new one cannot leave an
                                    // older request hanging.
                                    fileUploadCallback.value = filePathCallback
                                    return try {
                                        filePickerLauncher.launch("*/*")
                                        true
                                    } catch (e: Exception) {
                                        fileUploadCallback.value = null
                                        // If the launch throws, the stored callback is dropped and
                                        // false is returned, so the callback is never answered
                                        // twice.
                                        false
                                    }
                                }
                            }

                            // WebViewClient Hooks: image cache, landing page redirect, script injection, errors
                            webViewClient = object : BataviaWebViewClient(
                                uploadsImageCache, customUa, ctx, viewModel, isBootstrapOverlayOpen
                            ) {
                                // Navigation start sets bridgePageUrl before the parent handler
                                // runs, so any bridge call that follows is checked against the
                                // page now loading.
                                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                                    // The URL is updated as soon as navigation starts, so bridge
                                    // calls still arriving from the previous page are checked
                                    // against the new URL.
                                    bridgePageUrl.set(url)
                                    // The parent's page-start logic runs after the URL update.
                                    super.onPageStarted(view, url, favicon)
                                }

                                // The URL is set again on finish, because redirects can make the
                                // finished URL differ from the one seen at start.
                                override fun onPageFinished(view: WebView?, url: String?) {
                                    // After a redirect chain, the finished URL is the one the
                                    // bridge checks against.
                                    bridgePageUrl.set(url)
                                    super.onPageFinished(view, url)
                                }
                            }

                            // Always start on the login page — landing page is never accessible.
                            loadUrl(BATAVIA_HOME_URL)
                        }
                    },
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("batavia_webview")
                )

                // ── Pull-to-refresh indicator (floating capsule) ─────────────────────
                // Driven by the motion-event gesture above; appears directly under the
                // notch / status bar the moment the page content is pulled down.
                PullToRefreshCapsuleIndicator(
                    pullFraction = pullFraction.floatValue,
                    isRefreshing = uiState.isPullRefreshing,
                    modifier = Modifier.align(Alignment.TopCenter)
                )

                // ── Slim M3 Progress Indicator for subsequent loads ──────────────────
                if (uiState.isPageLoading && uiState.isConnected && !uiState.isSplashVisible) {
                    // Progress is clamped to 5..100 before scaling, so a fresh load that reports 0
                    // still shows a 5% sliver and the bar never looks empty.
                    LinearProgressIndicator(
                        progress = { uiState.webLoadProgress.coerceIn(5, 100) / 100f },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(2.dp)
                            .align(Alignment.TopCenter)
                            .testTag("top_web_progress_bar"),
                        color = ElectricBlue,
                        trackColor = MidnightBlueSurface
                    )
                }

                // ── Offline / Error Fallback Screens ─────────────────────────────────
                androidx.compose.animation.AnimatedVisibility(
                    visible = !uiState.isConnected || uiState.hasWebError || uiState.isServerDown,
                    enter = fadeIn(tween(250)),
                    exit = fadeOut(tween(250))
                ) {
                    // The error screen is declared after the WebView in the same Box, so it covers
                    // the page whenever the device is offline, a web error is set or the server is
                    // down.
                    OfflineAndErrorScreen(
                        isDisconnected = !uiState.isConnected,
                        errorMessage = uiState.webErrorMessage,
                        statusCode = uiState.serverErrorCode,
                        onRetryClick = { viewModel.retryConnectionAndReload() }
                    )
                }
            }
        }

        // ── Loading Splash Overlay ───────────────────────────────────────────
        AnimatedVisibility(
            visible = uiState.isSplashVisible,
            enter = fadeIn(animationSpec = tween(200)),
            exit = fadeOut(animationSpec = tween(450)) + scaleOut(
                targetScale = 1.06f,
                animationSpec = tween(450)
            )
        ) {
            // The splash sits in the outer Box, so it also hides the connection banner. On exit it
            // fades and scales up to 1.06 over 450ms.
            SplashLoadingOverlay(
                progress = uiState.splashProgress
            )
        }
    }

    // Release the WebView when the composition is disposed
    DisposableEffect(Unit) {
        // Keyed on Unit, so this cleanup runs only when the screen leaves the composition, not on
        // recomposition.
        onDispose {
            // Loading is stopped and stored form data, the cache (including disk files, because of
            // true) and history are cleared before destroy. After destroy the instance must not be
            // used again.
            webViewRef.value?.let { wv ->
                wv.stopLoading()
                wv.clearFormData()
                wv.clearCache(true)
                wv.clearHistory()
                wv.destroy()
            }
            // The reference is cleared so effects and callbacks that still run after disposal find
            // null and skip the destroyed view.
            webViewRef.value = null
        }
    }
}

/**
 * Pull-to-refresh capsule indicator that follows the user's vertical drag gesture.
 *
 * It slides down under the top notch as [pullFraction] increases, fades in,
 * rotates its refresh arrow proportional to pull progress, and switches to an indeterminate
 * spinner + loading label when [isRefreshing] is true.
 *
 * Drawn as a CarbonBlack capsule whose border highlights once the pull is far enough.
 */
@Composable
private fun PullToRefreshCapsuleIndicator(
    pullFraction: Float,
    isRefreshing: Boolean,
    modifier: Modifier = Modifier,
) {
    // Fractions of 0.05 or less count as noise, so a tiny drag before arming does not flash the
    // capsule.
    val showIndicator = isRefreshing || pullFraction > 0.05f

    // Travel distance: hidden above the screen -> resting just below the notch.
    val targetOffsetDp = when {
        // While refreshing, the capsule rests 16dp below the top edge, the same spot a pull
        // reaches at exactly the threshold.
        isRefreshing -> 16.dp
        // Maps the pull to an offset: 0.05 gives −33.4dp, still mostly above the edge; 1.0 gives
        // 16dp, which lines up with the refreshing position; values of 1.25 and above stop at
        // 29dp.
        pullFraction > 0.05f -> (pullFraction.coerceAtMost(1.25f) * 52f - 36f).dp
        else -> (-56).dp
    }
    // A 40ms tween makes the capsule follow the finger almost at once while dragging. The slower
    // 220ms is used to settle into the refreshing spot or slide away when the fraction returns to
    // 0.
    val animatedOffset by animateDpAsState(
        targetValue = targetOffsetDp,
        animationSpec = tween(
            durationMillis = if (isRefreshing || pullFraction == 0f) 220 else 40
        ),
        label = "pull_offset"
    )
    // Refreshing is fully opaque, a drag shows at least 0.2 alpha so the capsule is visible as
    // soon as it appears, and hidden fades to 0 over 150ms.
    val animatedAlpha by animateFloatAsState(
        targetValue = if (showIndicator) (if (isRefreshing) 1f else pullFraction.coerceIn(0.2f, 1f)) else 0f,
        animationSpec = tween(150),
        label = "pull_alpha"
    )

    // Once showIndicator turns false, the capsule stays in the composition until the fade-out
    // animation brings alpha below 0.01, so it fades out instead of vanishing at once.
    if (showIndicator || animatedAlpha > 0.01f) {
        // The border switches to ElectricBlue once a release would trigger a refresh or a refresh
        // is running. Otherwise it stays as a faint IceCyanBlue outline.
        Surface(
            modifier = modifier
                .offset(y = animatedOffset)
                .alpha(animatedAlpha)
                .border(
                    width = 1.dp,
                    color = if (pullFraction >= 1f || isRefreshing)
                        ElectricBlue
                    else
                        IceCyanBlue.copy(alpha = 0.45f),
                    shape = CircleShape
                )
                .testTag("pull_to_refresh_indicator"),
            shape = CircleShape,
            color = CarbonBlack.copy(alpha = 0.96f),
            tonalElevation = 8.dp,
            shadowElevation = 8.dp
        ) {
            // The row always holds one of the two leading graphics, a 10dp spacer and the state
            // label.
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // While refreshing, the arrow is replaced by a spinner, so the pull-driven
                // rotation is not shown at all.
                if (isRefreshing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = IceCyanBlue,
                        strokeWidth = 2.2.dp
                    )
                } else {
                    // The arrow rotates 240° per full threshold. For example, 0.5 gives 120°, and
                    // the 1.35 maximum gives 324°, still short of a full turn.
                    Icon(
                        imageVector = Icons.Default.Refresh,
                        contentDescription = null, // Decorative: the label next to it already announces the state
                        modifier = Modifier
                            .size(18.dp)
                            .rotate(pullFraction * 240f),
                        tint = if (pullFraction >= 1f) IceCyanBlue else Color.White
                    )
                }
                // The spacer keeps the label a fixed 10dp from either graphic, so the capsule
                // width does not jump when the spinner replaces the arrow.
                Spacer(Modifier.width(10.dp))
                // Refreshing is checked first, so the loading label wins even if a stale fraction
                // of 1 or more is still passed in, and the release label appears only at or past
                // the threshold.
                Text(
                    text = when {
                        isRefreshing -> stringResource(R.string.pull_to_refresh_loading)
                        pullFraction >= 1f -> stringResource(R.string.pull_to_refresh_release)
                        else -> stringResource(R.string.pull_to_refresh_pull)
                    },
                    color = Color.White,
                    style = MaterialTheme.typography.labelLarge.copy(
                        fontWeight = FontWeight.SemiBold
                    )
                )
            }
        }
    }
}
