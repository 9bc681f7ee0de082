package com.fendator.capacitor.app.migration

import androidx.annotation.VisibleForTesting
import com.getcapacitor.Logger
import java.io.File
import java.io.IOException

/**
 * A LocalStorageSessionFinder implementation that reads the LocalStorage levelDB logs to find the
 * most recent session id.
 */
internal class FendatorLocalStorageSessionFinder : LocalStorageSessionFinder {

    private var foundSessionId: String? = null

    override val sessionId get() = foundSessionId

    /**
     * Finds and stores the most recent session id from the WebView's local storage.
     *
     * Only the first matching sessionId of a single file is taken.
     */
    override fun searchForSessionId(webViewDataProvider: WebViewDataProvider) {
        val sessionIds = mutableListOf<Pair<String, Long>>()

        try {
            // Each log file adds at most one session id, paired with the file's last modified
            // time.
            findLevelDBLogFiles(webViewDataProvider.getLocalStoragePaths()).forEach { file ->
                extractSessionIdFromFile(file)?.also { sessionIds += Pair(it, file.lastModified()) }
            }
            Logger.debug("Found ${sessionIds.size} sessionIds")
        } catch (e: Exception) {
            Logger.debug("Exception happened while looking for the session Id. ${e.localizedMessage}")
            e.printStackTrace()
        }

        // Take the session id of the most recent file that has one.
        foundSessionId = sessionIds.maxByOrNull { it.second }?.first
        // Only whether an id was found is logged, never the id itself.
        Logger.debug("Selected a sessionId: ${foundSessionId != null}")
    }

    @VisibleForTesting
    fun findLevelDBLogFiles(allLocalStoragePaths: List<String>): Array<File> {
        if (allLocalStoragePaths.isEmpty()) {
            Logger.debug("Unable to locate `Local Storage` folder")
            return emptyArray()
        }

        // From the returned array of paths of levelDB, we only take the first one.
        val localStoragePath = allLocalStoragePaths.first()
        return try {
            val levelDBFile = File("$localStoragePath/$FOLDER_LEVEL_DB")
            findLogFiles(levelDBFile)
        } catch (e: Exception) {
            Logger.debug("Unable to locate levelDB log file in '$localStoragePath': $e")
            emptyArray()
        }
    }

    @VisibleForTesting
    fun findLogFiles(levelDbDir: File?): Array<File> {
        // listFiles returns null for a missing or non-directory path, which becomes an empty
        // array.
        return levelDbDir?.listFiles { file -> file.name.endsWith(FILE_TYPE_LOG) } ?: emptyArray()
    }

    @VisibleForTesting
    @Throws(IOException::class)
    fun extractSessionIdFromFile(file: File): String? {
        // The whole log is read into memory, and it is read as text although levelDB logs hold
        // binary data.
        val input = file.readText()
        val matcher = REGEX_SESSION_ID.toPattern().matcher(input)

        if (!matcher.find()) {
            Logger.debug("No sessionId found in: ${file.absolutePath}")
            return null
        }

        // The group is lazy, so it stops at the first `","hasUser":true` even when one line holds
        // several records.
        val sessionId = matcher.group(1)
        Logger.debug("Found sessionId in: ${file.absolutePath}")
        return sessionId
    }

    companion object {
        private const val FOLDER_LEVEL_DB = "leveldb"

        private const val FILE_TYPE_LOG = ".log"
        private const val REGEX_SESSION_ID = "sessionID\":\"(.*?)\",\"hasUser\":true"
    }
}
