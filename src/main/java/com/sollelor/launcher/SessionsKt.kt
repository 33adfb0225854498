@file:JvmName("SessionsKt")

package com.sollelor.launcher

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/** Max concurrently-running apps; opening one more closes the oldest. */
internal const val MAX_RUNNING = 4

/** A fresh WebView wired for one web app, placed through [browsing]. */
internal fun createWebView(
    context: Context,
    browsing: Browsing,
    desktop: Boolean,
    /** The app's own URL, whose host picks the initial identity. */
    start: String,
    /** Called when the main page fails to load or answers with a server error. */
    onFailed: () -> Unit,
    /** Called with the page's favicon bitmap. */
    onIcon: (Bitmap) -> Unit,
    /** Called with the page's touch-icon URL. */
    onIconUrl: (String) -> Unit,
    /** Called whenever the visited history is updated. */
    onVisited: (Uri) -> Unit,
): WebView {
    val wv = WebView(context)
    browsing.place(wv)

    // Read before the user agent is overwritten below, so this is the engine's default.
    val base = wv.settings.userAgentString
    // Desktop user-agent derived from the engine's own.
    val desktopUA = desktopUserAgent(base, "0.1.0")

    wv.settings.apply {
        // The identity is chosen per host (see [identityFor]) and re-evaluated on each
        // main-frame navigation in the WebViewClient.
        val startHost = Uri.parse(start).host ?: ""
        // Set before the first load, so the start page already gets the right identity.
        userAgentString = identityFor(desktop, desktopUA, base, startHost)
        javaScriptEnabled = true
        domStorageEnabled = true
        // Lay out at the page's own width and scale it to the screen.
        useWideViewPort = true
        loadWithOverviewMode = true // fit the page to the screen (start zoomed out)
        builtInZoomControls = true
        displayZoomControls = false
        // New-window requests load in place.
        setSupportMultipleWindows(false)
        setGeolocationEnabled(false)
        // Web apps get no file or content access from the device.
        allowFileAccess = false
        allowContentAccess = false
    }

    wv.signInOnlyPasskeys() // passkeys only on sign-in hosts
    wv.webChromeClient = object : WebChromeClient() {
        // A page can hand us its favicon bitmap, or announce a touch-icon by URL.
        override fun onReceivedIcon(view: WebView, icon: Bitmap?) {
            if (icon != null) onIcon(icon)
        }
        override fun onReceivedTouchIconUrl(view: WebView, url: String?, precomposed: Boolean) {
            if (url != null) onIconUrl(url)
        }

        // Console messages are swallowed.
        override fun onConsoleMessage(message: ConsoleMessage): Boolean = true
    }
    wv.webViewClient = object : WebViewClient() {
        // Only http/https are followed, inside the WebView. When a main-frame navigation
        // needs a different identity, switch the user agent and reload GET requests under it.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val scheme = request.url.scheme
            if (scheme == "https" || scheme == "http") {
                if (request.isForMainFrame) {
                    val host = request.url.host ?: ""
                    val wanted = identityFor(desktop, desktopUA, base, host)
                    // Only a change of identity forces a reload; navigations already under the
                    // right user agent go ahead untouched.
                    if (wanted != view.settings.userAgentString) {
                        view.settings.userAgentString = wanted
                        // Non-GET requests aren't reissued, since loadUrl would resend them as
                        // GETs without their body. They continue under the agent that was just
                        // switched.
                        if (request.method.equals("GET", ignoreCase = true)) {
                            view.loadUrl(request.url.toString()) // reload under the right identity
                            return true
                        }
                    }
                }
                return false // ordinary in-app web navigation
            }
            // Returning true cancels the navigation, so other schemes neither load nor leave the
            // WebView.
            return true // non-web schemes are never followed
        }
        override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
            onVisited(Uri.parse(url))
        }
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Subresource failures don't mark the app failed, only the main page.
            if (request.isForMainFrame) onFailed()
        }
        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
            // Only 5xx answers count; 4xx pages are shown as the site sent them.
            if (request.isForMainFrame && response.statusCode >= 500) onFailed()
        }
    }
    return wv
}

/** The user-agent to load [host] with: [desktopUA] in desktop mode unless [host] is a
 *  sign-in host, otherwise the engine's own [base]. */
private fun identityFor(desktop: Boolean, desktopUA: String, base: String, host: String): String = when {
    // Sign-in hosts always get the engine's own user agent, even in desktop mode.
    desktop && !isSignInHost(host) -> desktopUA
    else -> base
}
