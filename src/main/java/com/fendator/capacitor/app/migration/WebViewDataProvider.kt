package com.fendator.capacitor.app.migration

import java.io.File

/**
 * Contains all necessary information to find the data from a historical web view
 * installation to provide it to the migration session handlers
 */
interface WebViewDataProvider {
    /**
     * @return a list of all paths for the "Local Storage" folder.
     */
    fun getLocalStoragePaths(): List<String>

    /**
     * Tries to find the cookies file.
     *
     * @return the file of the cookies SQLite database if present or `null` if not.
     */
    fun getCookiesFile(): File?
}
