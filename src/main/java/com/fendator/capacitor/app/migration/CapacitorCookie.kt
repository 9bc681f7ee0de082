/*
 * Holds one cookie's host and its bare name=value pair, without attributes.
 */
package com.fendator.capacitor.app.migration

data class CapacitorCookie(
    var host: String,
    val name: String,
    val value: String
) {
    fun getCookieString(): String {
        return "$name=$value"
    }
}
