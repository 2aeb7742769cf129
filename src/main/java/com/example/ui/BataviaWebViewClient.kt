/*
 * Steers a WebView for one web panel: GET requests for upload and static images are served from
 * UploadsImageCache, and chat, mail, phone and intent links are handed to other apps. URLs that
 * isBataviaLandingPage accepts are sent to BATAVIA_HOME_URL from four callbacks:
 * shouldOverrideUrlLoading, doUpdateVisitedHistory, onPageStarted and onPageFinished. Page start
 * and finish, with back/forward availability, and main-frame HTTP and network errors are forwarded
 * to BataviaViewModel. After each finished page, a script is injected that reports server errors,
 * overlay state and image URLs through a page-side object named BataviaTouchBridge, checking that
 * it exists before each call.
 */
package com.example.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

import com.example.network.UploadsImageCache

/**
 * bootstrapOverlayOpen is Compose state shared with the UI, and this client only ever sets it to
 * false, at each page start; cleanUserAgent is handed to every cache lookup.
 */
open class BataviaWebViewClient(
    private val uploadsImageCache: UploadsImageCache,
    private val cleanUserAgent: String,
    private val ctx: Context,
    private val viewModel: BataviaViewModel,
    private val bootstrapOverlayOpen: MutableState<Boolean>
) : WebViewClient() {

    /**
     * Runs on a WebView worker thread rather than the main thread, so interceptImageRequest may
     * block there; returning super's result (null) lets the WebView fetch the resource itself.
     */
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // A null request or URL skips the cache and falls back to the default handling.
        val reqUrl = request?.url?.toString() ?: return super.shouldInterceptRequest(view, request)
        // Only GET requests for URLs the cache classifies as upload or static images are looked
        // up; every other request goes straight to the network.
        if (request.method.equals("GET", ignoreCase = true) &&
            uploadsImageCache.isUploadOrStaticImageUrl(reqUrl)
        ) {
            val cached = uploadsImageCache.interceptImageRequest(
                reqUrl,
                cleanUserAgent
            )
            // A cache miss (null) falls through to the normal WebView fetch instead of failing the
            // image.
            if (cached != null) {
                return cached
            }
        }
        return super.shouldInterceptRequest(view, request)
    }

    /**
     * Returning true means this client handled the navigation (by an external app or a home
     * redirect) and the WebView loads nothing; false lets the WebView load the URL as usual.
     * Checks run in this order: pseudo and anchor URLs, external schemes, chat hosts, then landing
     * pages.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        if (request == null) return false
        val targetUrl = request.url ?: return false
        val rawUrl = targetUrl.toString().trim()
        // Lower-cased, so "TEL:123" and "tel:123" take the same branch; a URL without a scheme
        // gives an empty string, which matches no branch below and ends in false.
        val scheme = targetUrl.scheme?.lowercase() ?: ""

        // javascript:, about: and bare or trailing '#' URLs are never intercepted, so in-page
        // script links and empty anchors keep working.
        if (rawUrl.startsWith("javascript:", ignoreCase = true) ||
            rawUrl.startsWith("about:", ignoreCase = true) ||
            rawUrl.startsWith("#") ||
            rawUrl.endsWith("#")
        ) {
            return false
        }

        // In-page anchor navigation on the current page is left to the WebView
        val currentUrlClean = view?.url?.substringBefore('#') ?: ""
        val targetUrlClean = rawUrl.substringBefore('#')
        if (rawUrl.contains("#") && currentUrlClean.isNotEmpty() && currentUrlClean == targetUrlClean) {
            return false
        }

        // These schemes can't load in the WebView, so true is returned whether or not an app was
        // found; a parse or launch failure is dropped and the page stays where it is.
        if (scheme in listOf("intent", "mailto", "tg", "tel", "whatsapp")) {
            try {
                // An intent: link carries its own intent, which may only open browsable activities.
                val externalIntent = if (scheme == "intent") {
                    Intent.parseUri(rawUrl, Intent.URI_INTENT_SCHEME).apply {
                        addCategory(Intent.CATEGORY_BROWSABLE)
                        // With component and selector cleared, the system resolves the intent only
                        // by its action, data and categories, so the browsable category decides
                        // which activities qualify.
                        component = null
                        selector = null
                    }
                } else {
                    // The other listed schemes keep the original URI, so mailto, tel, tg and
                    // whatsapp links reach whichever app handles that scheme.
                    Intent(Intent.ACTION_VIEW, targetUrl)
                }
                ctx.startActivity(externalIntent)
            } catch (e: Exception) {}
            return true
        }

        if (scheme == "http" || scheme == "https") {
            // A missing host becomes an empty string and matches none of the checks.
            val host = targetUrl.host?.lowercase() ?: ""
            // Only these exact chat hosts go to other apps. When no app handles the link, false lets
            // the WebView open it as an ordinary page.
            if (host == "api.whatsapp.com" || host == "wa.me" || host == "t.me") {
                try {
                    val externalIntent = Intent(Intent.ACTION_VIEW, targetUrl)
                    ctx.startActivity(externalIntent)
                    return true
                } catch (e: Exception) {
                    return false
                }
            }

            // A landing URL is never loaded as requested: returning true cancels the navigation,
            // and home is loaded instead.
            if (isBataviaLandingPage(rawUrl)) {
                // When the WebView already shows a URL starting with BATAVIA_HOME_URL, the reload
                // is skipped, so a landing link on the home page doesn't load home again.
                if (view?.url?.startsWith(BATAVIA_HOME_URL) != true) {
                    view?.loadUrl(BATAVIA_HOME_URL)
                }
                return true
            }
        }
        // Any other http(s) URL, and any scheme not listed above, loads normally in the WebView.
        return false
    }

    /**
     * A further guard for landing URLs that reach history without being caught by
     * shouldOverrideUrlLoading: the current load is stopped, then home is loaded.
     */
    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        if (isBataviaLandingPage(url)) {
            view?.stopLoading()
            view?.loadUrl(BATAVIA_HOME_URL)
        }
    }

    /**
     * The overlay flag is cleared before anything else, so no page starts with it still set, even
     * a landing URL that is about to be replaced.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        bootstrapOverlayOpen.value = false
        // A landing URL is stopped and replaced by home before super and the view model run, so
        // the view model never sees it start; the home load fires its own onPageStarted.
        if (isBataviaLandingPage(url)) {
            view?.stopLoading()
            view?.loadUrl(BATAVIA_HOME_URL)
            return
        }
        super.onPageStarted(view, url, favicon)
        // canGoBack and canGoForward are reported as false when the WebView is null.
        viewModel.onPageStarted(
            url,
            view?.canGoBack() == true,
            view?.canGoForward() == true
        )
    }

    /**
     * On each finished page that isn't a landing page, the script is injected, cookies are flushed
     * and the view model is notified, in that order. The script ends with a sync loop. Every 6000
     * ms, when the page becomes visible again and when the device comes back online, it re-fetches
     * the current URL with a _rt timestamp (page?x=1 becomes page?x=1&_rt=<ms>). A run is skipped
     * while a fetch is pending, the page is hidden, an overlay is open or the user typed within
     * 4000 ms. A 5xx response is reported as a server error.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        if (isBataviaLandingPage(url)) {
            view?.loadUrl(BATAVIA_HOME_URL)
            return
        }
        // Everything after the window.__bataviaBootstrapFixed guard runs once per document. It
        // adds tap-friendly CSS for toggles, and it reports through setOverlayActive whether an
        // offcanvas, modal, open navbar or alert is showing, both after Bootstrap shown/hidden
        // events and 220 ms after each click. The sync loop copies a fetched page's csrf-token
        // into the meta tag and into every _token input. It then copies innerHTML and className
        // between the nodes that the sync selectors match, pairing them by position and only when
        // both pages match the same number of nodes.
        super.onPageFinished(view, url)

        // The script runs inside a try/catch, so any error is ignored. It first detects a
        // Cloudflare error page by DOM markers or title phrases; the code is the first standalone
        // 5xx number in the title and error-code text, else 521 ("522: Connection timed out" gives
        // 522). It reports that code and stops. Otherwise, landing paths on the panel host are
        // replaced with /login, and every img gets async decoding. The URLs of /uploads/ images
        // are joined with '|' for cacheUploadImages, root links are pointed at /login, and the
        // Bootstrap bundle is injected once if window.bootstrap is missing.
        view?.evaluateJavascript(
            """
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
""",
            null
        )

        // Writes cookies to persistent storage after every page, so a session the page just set
        // survives the process being killed.
        CookieManager.getInstance().flush()
        // evaluateJavascript is asynchronous, so the view model can be notified before the
        // injected script has finished running.
        viewModel.onPageFinished(
            url,
            view?.title,
            view?.canGoBack() == true,
            view?.canGoForward() == true
        )
    }

    /**
     * Only main-frame responses count, so a failing image or script never raises the error state.
     * A null response gives status 0, which is checked like any other code. The fallback text is
     * used only when the response carries no reason phrase.
     */
    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        if (request?.isForMainFrame == true) {
            val statusCode = errorResponse?.statusCode ?: 0
            if (isCloudflareOrServerErrorStatus(statusCode)) {
                val reasonPhrase = errorResponse?.reasonPhrase ?: "Cloudflare / Server Error $statusCode"
                viewModel.onCloudflareOrServerError(statusCode, reasonPhrase)
            }
        }
    }

    /**
     * Network-level failures without an HTTP status reach onWebPageError for the main frame only,
     * with the error description or null; subresource failures are ignored.
     */
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        if (request?.isForMainFrame == true) {
            viewModel.onWebPageError(error?.description?.toString())
        }
    }
}
