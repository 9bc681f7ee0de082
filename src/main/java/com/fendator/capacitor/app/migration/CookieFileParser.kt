/*
 * Contract for reading a WebView cookies file, exposing the found and session cookies, and giving
 * them a new hostname.
 */
package com.fendator.capacitor.app.migration

import java.io.File

interface CookieFileParser {
    val isSessionCookieFound: Boolean
    val sessionCookie: CapacitorCookie?
    val cookiesHostname: String
    val foundCookies: List<CapacitorCookie>

    fun parseExistingCookies(cookiesFile: File)
    fun updateCookieHost(newHost: String): List<CapacitorCookie>
}
