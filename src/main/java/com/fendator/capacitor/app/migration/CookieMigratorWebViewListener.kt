/*
 * Capacitor WebView listener that sets the given cookies in the shared CookieManager when a page
 * starts loading. Once the page has loaded, it flushes them to disk and passes itself to
 * onComplete.
 */
package com.fendator.capacitor.app.migration

import android.webkit.CookieManager
import android.webkit.WebView
import com.getcapacitor.WebViewListener

internal class CookieMigratorWebViewListener(
    private val cookies: Array<CapacitorCookie>,
    private val onComplete: (WebViewListener) -> Unit
) : WebViewListener() {
    override fun onPageStarted(webView: WebView?) {
        super.onPageStarted(webView)
        cookies.forEach { setCookie(it) }
    }

    override fun onPageLoaded(webView: WebView?) {
        super.onPageLoaded(webView)
        // The flush happens before onComplete, so the cookies are persisted and not held only in
        // memory when the caller continues.
        flushCookiesToDisk()
        onComplete(this)
    }

    private fun setCookie(cookie: CapacitorCookie) {
        CookieManager.getInstance().setCookie(cookie.host, cookie.getCookieString())
    }

    private fun flushCookiesToDisk() {
        CookieManager.getInstance().flush()
    }
}
