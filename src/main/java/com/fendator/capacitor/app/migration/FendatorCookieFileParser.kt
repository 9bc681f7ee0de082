/*
 * Reads a cookies SQLite database read-only and keeps only the rows whose name starts with one of
 * two allow-listed prefixes. parseExistingCookies opens the file, queries every
 * host_key/name/value row, turns each row into a CapacitorCookie, filters it and appends it to one
 * shared list. Nothing clears that list, so calling it twice appends the same rows again. The
 * session cookie, its host and the found flag are recomputed from the list on every read, and
 * updateCookieHost swaps the list for host-rewritten copies that those reads then see.
 */
package com.fendator.capacitor.app.migration

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import androidx.annotation.VisibleForTesting
import com.getcapacitor.Logger
import java.io.File

/**
 * Parses an existing cookies SQLite database file to extract historical session cookies.
 */
internal class FendatorCookieFileParser : CookieFileParser {

    /**
     * A var because updateCookieHost replaces the whole list rather than editing it.
     */
    private var cookies = mutableListOf<CapacitorCookie>()
    private val cookieNamePrefixAllowList = listOf(COOKIE_PREFIX_SESSION, COOKIE_PREFIX_SECURE_MEDIA)

    /**
     * Tries to open and parse the existing cookie file. This method handles all potential exceptions.
     *
     * @param cookiesFile - the file where the cookies are saved
     */
    override fun parseExistingCookies(cookiesFile: File) {
        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null
        try {
            db = getCookiesDatabase(cookiesFile)
            // Null means the query returned no rows, and getAllCookiesFromDb has already closed
            // both the cursor and the database.
            cursor = getAllCookiesFromDb(db) ?: return

            // The cursor already sits on the first row, because getAllCookiesFromDb moved it
            // there.
            while (!cursor.isAfterLast) {
                parseCookieDatabaseRecord(cursor)?.let {
                    if (shouldKeepCookie(it)) {
                        cookies.add(it)
                    }
                }
                cursor.moveToNext()
            }
            cursor.close()
            db.close()
        } catch (e: SQLiteException) {
            Logger.debug("Exception during opening of cookies database: ${e.localizedMessage}")
            cursor?.close()
            db?.close()
        }
    }

    override val foundCookies get() = cookies

    override val sessionCookie
        get() = cookies.firstOrNull { it.name.startsWith(COOKIE_PREFIX_SESSION) }

    /**
     * Falls back to "" when no kept cookie has the session prefix.
     */
    override val cookiesHostname get() = sessionCookie?.host ?: ""

    override val isSessionCookieFound get() = sessionCookie != null

    override fun updateCookieHost(newHost: String): List<CapacitorCookie> {
        // Every cookie gets the same host; for example, a host of ".shop.test" replaces each row's
        // original host_key.
        cookies = cookies.map { it.copy(host = newHost) }.toMutableList()
        return cookies
    }

    @VisibleForTesting
    fun getCookiesDatabase(file: File): SQLiteDatabase {
        return SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
    }

    @VisibleForTesting
    fun getAllCookiesFromDb(db: SQLiteDatabase): Cursor? {
        val cursor = db.rawQuery(QUERY_SELECT_COOKIES, null)
        // moveToFirst returns false for an empty result, so the caller never has to handle an
        // empty cursor.
        return if (cursor.moveToFirst()) cursor else {
            cursor.close()
            db.close()
            null
        }
    }

    @VisibleForTesting
    fun parseCookieDatabaseRecord(cursor: Cursor): CapacitorCookie? {
        val hostIdx = cursor.getColumnIndex(COL_HOST)
        val nameIdx = cursor.getColumnIndex(COL_NAME)
        val valueIdx = cursor.getColumnIndex(COL_VALUE)

        // getColumnIndex returns -1 for a missing column, so a database with another schema yields
        // no cookies.
        if (hostIdx < 0 || nameIdx < 0 || valueIdx < 0) return null

        val host = cursor.getString(hostIdx)
        val name = cursor.getString(nameIdx)
        val value = cursor.getString(valueIdx)

        // A row with a null or empty host, name or value is dropped, such as a cookie with an
        // empty value.
        if (host.isNullOrEmpty() || name.isNullOrEmpty() || value.isNullOrEmpty()) return null

        return CapacitorCookie(host, name, value)
    }

    @VisibleForTesting
    fun shouldKeepCookie(cookie: CapacitorCookie): Boolean {
        cookieNamePrefixAllowList.forEach {
            // For example, "sid_abc" is kept, while "sessionid" matches neither prefix and is
            // skipped.
            if (cookie.name.startsWith(it)) return true
        }
        return false
    }

    companion object {
        private const val COOKIE_PREFIX_SESSION = "sid_"
        private const val COOKIE_PREFIX_SECURE_MEDIA = "sb_media_token_"

        private const val QUERY_SELECT_COOKIES = "SELECT host_key, name, value FROM cookies"

        private const val COL_HOST = "host_key"
        private const val COL_NAME = "name"
        private const val COL_VALUE = "value"
    }
}
