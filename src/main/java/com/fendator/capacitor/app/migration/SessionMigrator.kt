/*
 * Contract for moving a session into the WebView, either from cookies or from a Local Storage
 * session id.
 */
package com.fendator.capacitor.app.migration

internal interface SessionMigrator {
    fun migrateIfNeeded(sessionExtractor: SessionExtractor)
    fun migrateCookies(cookies: Array<CapacitorCookie>, onComplete: () -> Unit)
    fun migrateSessionFromLocalStorage(sessionId: String)
}
