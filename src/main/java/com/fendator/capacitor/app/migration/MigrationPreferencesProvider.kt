/*
 * Contract for reading the stored and the current version code and hostname, and for storing a new
 * pair.
 */
package com.fendator.capacitor.app.migration

interface MigrationPreferencesProvider {
    val storedAppInfo: MigrationAppInfo?
    val currentHostname: String
    val currentVersionCode: Int

    fun storeAppInfo(appVersionCode: Int, hostnameUrl: String)
    fun storeAppInfo(appInfo: MigrationAppInfo)
}
