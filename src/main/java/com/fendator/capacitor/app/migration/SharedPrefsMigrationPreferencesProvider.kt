/*
 * Implements the migration preferences on a PreferenceWrapper. The version code and hostname from
 * an earlier run are kept under two keys, while the current values come from the
 * VersionCodeProvider and the Capacitor config's hostname.
 */
package com.fendator.capacitor.app.migration

import com.getcapacitor.CapConfig
import com.fendator.capacitor.util.androidx.PreferenceWrapper

class SharedPrefsMigrationPreferencesProvider(
    private val preferenceWrapper: PreferenceWrapper, // used to store the last version code and hostname
    private val versionCodeProvider: VersionCodeProvider, // used to get the current version code
    private val appConfig: CapConfig
) : MigrationPreferencesProvider {

    /**
     * Returns a value only when both keys hold usable data. Because -1 stands for a missing
     * version code, a stored -1 (the provider's failure value) also reads as absent.
     */
    override val storedAppInfo: MigrationAppInfo?
        get() {
            val savedVersionCode = preferenceWrapper.getInt(PREF_KEY_APP_VERSION_CODE, -1)
            if (savedVersionCode == -1) return null
            val savedHostname =
                preferenceWrapper.getString(PREF_KEY_WEBVIEW_HOSTNAME, null) ?: return null
            // An empty saved hostname is treated the same as a missing one.
            if (savedHostname.isEmpty()) return null

            return MigrationAppInfo(savedVersionCode, savedHostname)
        }

    override val currentHostname: String get() = appConfig.hostname

    override val currentVersionCode: Int get() = versionCodeProvider.getVersionCode()

    override fun storeAppInfo(appVersionCode: Int, hostnameUrl: String) =
        storeAppInfo(MigrationAppInfo(appVersionCode, hostnameUrl))

    override fun storeAppInfo(appInfo: MigrationAppInfo) {
        // These are two separate writes. storedAppInfo reports a pair only once both are present
        // and valid.
        preferenceWrapper.putInt(PREF_KEY_APP_VERSION_CODE, appInfo.appVersionCode)
        preferenceWrapper.putString(PREF_KEY_WEBVIEW_HOSTNAME, appInfo.hostnameUrl)
    }

    companion object {
        const val PREF_KEY_APP_VERSION_CODE = "PREF_KEY_APP_VERSION_CODE"
        const val PREF_KEY_WEBVIEW_HOSTNAME = "PREF_KEY_WEBVIEW_HOSTNAME"
    }
}
