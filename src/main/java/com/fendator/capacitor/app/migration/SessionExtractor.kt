/*
 * Contract for collecting migration state: whether migration is needed, the found cookies and a
 * Local Storage session id, plus marking the migration done.
 */
package com.fendator.capacitor.app.migration

internal interface SessionExtractor {
    val isMigrationNeeded: Boolean
    val isSessionCookieFound: Boolean
    val sessionIdFromLocalStorage: String?
    val foundCookies: Array<CapacitorCookie>

    fun start()
    fun writeMigrationDoneMarker()
}
