/*
 * Decides at startup whether an earlier installation's session must be migrated, and gathers
 * cookies or a local-storage session id for the migrator. start picks exactly one branch from the
 * trigger flag, the stored app info and the version code. Every branch except the skip branch ends
 * in determineIfMigrationIsNeededForCapacitorUpdate. That method compares hostnames, may parse the
 * cookie file and rewrite cookie hosts, and then stores the current version code and hostname. The
 * cookie and session-id getters read straight through to the parser and finder, so they only hold
 * data after start has run.
 */
package com.fendator.capacitor.app.migration

import androidx.annotation.VisibleForTesting
import com.getcapacitor.Logger

/**
 * Detects if there is some sort of session from Old app version which needs to be migrated
 * to authenticate the user against the PWA.
 *
 * It combines data from different migration providers and accumulates them into combined
 * migration data.
 */
internal class FendatorSessionExtractor(
    val webViewDataProvider: WebViewDataProvider,
    val triggerMigrationChecker: TriggerMigrationChecker,
    val migrationPreferencesProvider: MigrationPreferencesProvider,
    val cookieFileParser: CookieFileParser,
    val localStorageSessionFinder: LocalStorageSessionFinder
) : SessionExtractor {

    /**
     * Starts false and becomes true only when the hostname check detects a change.
     */
    override var isMigrationNeeded = false
        private set

    override val isSessionCookieFound get() = cookieFileParser.isSessionCookieFound

    /**
     * Builds a new array on each read.
     */
    override val foundCookies get() = cookieFileParser.foundCookies.toTypedArray()

    override val sessionIdFromLocalStorage get() = localStorageSessionFinder.sessionId

    override fun start() {
        val newVersionCode = migrationPreferencesProvider.currentVersionCode
        when {
            // A previous hostname of "" counts as changed for any non-empty current hostname,
            // because "".endsWith("h") is false.
            triggerMigrationChecker.isTriggerToCapacitorUpdate() -> {
                determineIfMigrationIsNeededForCapacitorUpdate(
                    previousHostname = "",
                    parseCookies = true
                )

                // Local storage is searched only when the cookie file held no session cookie.
                if (!isSessionCookieFound) {
                    localStorageSessionFinder.searchForSessionId(webViewDataProvider)
                }
            }
            // The cookies are parsed first here so their session-cookie host can serve as the
            // previous hostname. Passing parseCookies = false prevents a second parse, which would
            // append duplicate rows.
            migrationPreferencesProvider.storedAppInfo == null -> {
                parseAllExistingCookies()
                determineIfMigrationIsNeededForCapacitorUpdate(
                    previousHostname = cookieFileParser.cookiesHostname,
                    parseCookies = false
                )
            }
            // An existing install whose version code changed compares against the hostname stored
            // earlier.
            migrationPreferencesProvider.storedAppInfo?.appVersionCode != newVersionCode -> {
                determineIfMigrationIsNeededForCapacitorUpdate(
                    previousHostname = migrationPreferencesProvider.storedAppInfo?.hostnameUrl ?: "",
                    parseCookies = true
                )
            }
            else -> debug("Skipping migration.")
        }
    }

    override fun writeMigrationDoneMarker() {
        triggerMigrationChecker.markTriggerMigrationDone()
    }

    @VisibleForTesting
    fun parseAllExistingCookies() {
        debug("Looking for sessionId in cookies.")
        val file = webViewDataProvider.getCookiesFile()
        if (file == null) {
            debug("Cookie file not found.")
            return
        }

        debug("Cookie file found at ${file}")
        cookieFileParser.parseExistingCookies(file)
    }

    @VisibleForTesting
    fun determineIfMigrationIsNeededForCapacitorUpdate(
        previousHostname: String,
        parseCookies: Boolean
    ) {
        val newHostname = migrationPreferencesProvider.currentHostname

        if (didHostnameChange(newHostname, previousHostname)) {
            isMigrationNeeded = true

            if (parseCookies) {
                parseAllExistingCookies()
            }
            // Prefixes a dot, so hostname "shop.test" becomes ".shop.test".
            cookieFileParser.updateCookieHost(".$newHostname")
        } else debug("No migration is required. Skipping.")

        // This runs on both outcomes, so the next start with the same version code reaches the
        // skip branch unless the trigger is set.
        migrationPreferencesProvider.storeAppInfo(
            migrationPreferencesProvider.currentVersionCode,
            newHostname
        )
    }

    /**
     * This is a suffix test. A previous host of ".shop.test" with a current host of "shop.test"
     * counts as unchanged, while "old.test" counts as changed.
     */
    @VisibleForTesting
    fun didHostnameChange(current: String, previous: String) =
        !previous.endsWith(current)

    private fun debug(message: String) {
        Logger.debug(message)
    }
}
