package com.fendator.capacitor.app.migration

import android.webkit.WebView
import com.getcapacitor.Bridge

/**
 * Migrates all sessions data from the app's old cookies or local storage into
 * cookies and URL which the PWA can use to authenticate the user.
 */
internal class FendatorSessionMigrator(
    private val webView: WebView,
    private val capacitorBridge: Bridge,
) : SessionMigrator {

    /**
     * Tries to migrate one of the discovered data providers. If cookies were found, those will
     * have priority over the LocalStorage data.
     */
    override fun migrateIfNeeded(sessionExtractor: SessionExtractor) {
        if (!sessionExtractor.isMigrationNeeded) return

        when {
            // Cookies take priority; the done marker is only written once the web view listener
            // has finished.
            sessionExtractor.isSessionCookieFound ->
                migrateCookies(sessionExtractor.foundCookies) {
                    sessionExtractor.writeMigrationDoneMarker()
                }
            // The done marker is written right after loadUrl is called, without waiting for the
            // page to load.
            sessionExtractor.sessionIdFromLocalStorage != null -> {
                migrateSessionFromLocalStorage(
                    sessionExtractor.sessionIdFromLocalStorage.orEmpty()
                )
                sessionExtractor.writeMigrationDoneMarker()
            }
            else -> sessionExtractor.writeMigrationDoneMarker()
        }
    }

    override fun migrateCookies(cookies: Array<CapacitorCookie>, onComplete: () -> Unit) {
        // When there are no cookies, no web view listener is added and the migration completes right away.
        if (cookies.isEmpty()) {
            onComplete.invoke()
            return
        }

        // Otherwise the cookies are migrated by a web view listener, which is removed again once done
        // (posted, as the bridge's web view client is still iterating its listener list then).
        val webViewListener = CookieMigratorWebViewListener(
            cookies = cookies,
            onComplete = {
                onComplete.invoke()
                webView.post { capacitorBridge.removeWebViewListener(it) }
            },
        )

        capacitorBridge.addWebViewListener(webViewListener)
    }

    override fun migrateSessionFromLocalStorage(sessionId: String) {
        // Reload the current page with the sessionID attached to the end of the url.
        val url = webView.url ?: return
        val urlDelimiter = if (!url.contains("?")) "?" else "&"
        val newURL = "$url${urlDelimiter}sessionID=$sessionId"

        webView.loadUrl(newURL)
    }
}
