package com.fendator.capacitor.app.migration

/** Finds the session ID in the Local Storage of the WebView, if present. */
interface LocalStorageSessionFinder {
    /**
     * Null until searchForSessionId runs and finds an ID.
     */
    val sessionId: String?
    fun searchForSessionId(webViewDataProvider: WebViewDataProvider)
}
