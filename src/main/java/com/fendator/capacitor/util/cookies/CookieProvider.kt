package com.fendator.capacitor.util.cookies

import android.webkit.CookieManager

object CookieProvider {
    private const val COOKIE_DELIMITER = ";"
    private const val COOKIE_PREFIX_TO_STRIP_OUT = " "

    fun getCookiesText(domain: String): String {
        return (CookieManager.getInstance().getCookie(domain) ?: "")
    }

    fun getCookies(domain: String): List<String> {
        // "a=1; b=2" splits into "a=1" and " b=2", so one leading space is removed. No cookies
        // gives a single "" entry.
        return getCookiesText(domain).split(COOKIE_DELIMITER)
            .map { it.removePrefix(COOKIE_PREFIX_TO_STRIP_OUT) }
    }

    fun getSessionCookie(domain: String): String {
        // Returns the whole name=value pair, not just the value.
        return getCookies(domain).firstOrNull { it.startsWith("sid_") } ?: ""
    }

    // Returns the value of the first media token cookie, or "" if there is none
    fun getSecureMediaToken(domain: String): String {
        val split = (getCookies(domain)
            .firstOrNull { it.startsWith("sb_media_token_") } ?: ""
                ).split("=", limit = 2)
        // Returns the text after the first "=", which may hold "=" itself (padded base64).
        return if (split.size < 2) "" else split[1]
    }
}
