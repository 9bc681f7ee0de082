/*
 * Pairs an app version code with a WebView hostname.
 */
package com.fendator.capacitor.app.migration

data class MigrationAppInfo(
    val appVersionCode: Int,
    val hostnameUrl: String
)
