package com.fendator.capacitor

import android.database.sqlite.SQLiteCompatibilityWalFlags
import android.database.sqlite.SQLiteDatabase
import android.webkit.CookieManager
import android.webkit.WebView
import com.fendator.capacitor.testing.Page
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON
import org.robolectric.shadows.ShadowWebView
import java.io.File

/**
 * The old WebView's data is laid in the app's data dir first; the lazy application makes Robolectric create App (and
 * run its onCreate) only when Page.start() builds the activity, as a device starts an updated app.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(ON)
@Config(shadows = [SessionMigrationTest.LoadingWebView::class])
class SessionMigrationTest {
    /** The device's web view: each load reports page started and finished, at progress 100. */
    @Implements(WebView::class)
    class LoadingWebView : ShadowWebView() {
        init { performSuccessfulPageLoadClientCallbacks() }
        @Implementation fun getProgress() = 100
    }

    /**
     * The app's data dir under Robolectric; files laid anywhere else are not seen by the
     * migration.
     */
    private val dir get() = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.fendator.capacitor-dataDir").toFile()
    private val marker get() = File(dir, "files/capacitor_session_migration_done")

    private fun lay(path: String, text: String = "") = File(dir, path).run { parentFile!!.mkdirs(); writeText(text) }

    /** Kept: sid_1, sb_media_token_1; dropped: empty or NULL values and other names. */
    private fun cookies(host: String = "old.test", valueColumn: String = "value") {
        lay("app_webview/Default/Cookies")
        // Else opening a database reads the WAL flags from the settings of the application, creating it too early.
        SQLiteCompatibilityWalFlags.init(null)
        SQLiteDatabase.openOrCreateDatabase(File(dir, "app_webview/Default/Cookies"), null).use {
            it.execSQL("CREATE TABLE cookies(host_key, name, $valueColumn)")
            it.execSQL("INSERT INTO cookies VALUES ('$host','sid_0',''),('$host','sid_1','s')," +
                "('$host','sb_media_token_0',NULL),('$host','sb_media_token_1','m'),('$host','other','o')")
        }
    }

    private fun prefs(version: Int) = lay("shared_prefs/com.fendator.capacitor_preferences.xml",
        """<map><int name="PREF_KEY_APP_VERSION_CODE" value="$version"/>""" +
            """<string name="PREF_KEY_WEBVIEW_HOSTNAME">old.test</string></map>""")

    private fun startAndCheck(migrated: Boolean) {
        Page.start()
        // Kept cookies are read under the new host; null means nothing was moved.
        val kept = CookieManager.getInstance().getCookie(".app.fendator.test")
        assertEquals(if (migrated) "sid_1=s; sb_media_token_1=m" else null, kept)
        // The done marker is written whether or not anything was migrated.
        assertTrue(marker.exists())
    }

    @Test
    fun oldWebViewCookiesMoveToTheHostnameOnFirstStart() {
        cookies()
        startAndCheck(migrated = true)
    }

    @Test
    fun sessionIdFromOldLocalStorageReloadsThePage() {
        // levelDB logs have few newlines, so one line may hold several records.
        lay("app_webview/Default/Local Storage/leveldb/000003.log",
            """{"sessionID":"abc","hasUser":true} {"sessionID":"def","hasUser":true}""")
        val page = Page.start()
        // Only the first sessionID found is used: abc, not def.
        assertEquals(page.bridge.localUrl + "?sessionID=abc", page.bridge.webView.url)
        assertTrue(marker.exists())
    }

    @Test
    fun cookiesTableWithoutValueColumnMigratesNothing() {
        // Without a "value" column no values can be read, so nothing moves, but the marker is
        // still written.
        cookies(valueColumn = "v")
        startAndCheck(migrated = false)
    }

    // Without the trigger and stored app info (first run), the session cookie's host decides.
    @Test
    fun oldMarkerWritesTheDoneMarkerAndCookiesOfTheSameHostStay() {
        // The old marker file, laid before App starts.
        lay("sb_storagemigration_capacitor")
        cookies(host = "app.fendator.test")
        startAndCheck(migrated = false)
    }

    @Test
    fun firstRunMovesCookiesOfAnotherHost() {
        lay("files/capacitor_session_migration_done")
        cookies()
        startAndCheck(migrated = true)
    }

    // On a version change the stored hostname decides, not the cookies' host.
    @Test
    fun versionChangeFromAnotherHostnameMovesCookies() {
        lay("files/capacitor_session_migration_done")
        prefs(version = 1)
        cookies(host = "app.fendator.test")
        startAndCheck(migrated = true)
    }

    @Test
    fun doneMarkerAndSameVersionMigrateNothing() {
        lay("files/capacitor_session_migration_done")
        prefs(version = 2022072634)
        cookies()
        startAndCheck(migrated = false)
    }
}
