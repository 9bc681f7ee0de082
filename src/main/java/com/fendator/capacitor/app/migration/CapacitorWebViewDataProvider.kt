/*
 * Locates WebView storage inside the app_webview folder of the given data directory. It returns
 * the first file named Cookies that a bottom-up walk finds, and every Local Storage directory that
 * a top-down walk finds.
 */
package com.fendator.capacitor.app.migration

import java.io.File

class CapacitorWebViewDataProvider(private val dataDirPath: String) : WebViewDataProvider {

    /**
     * Built anew on each access from the path given at construction.
     */
    val appWebViewDataDir: File get() = File("$dataDirPath/$WEBVIEW_FOLDER")

    override fun getCookiesFile(): File? {
        // Returns null if the folder is missing or no file matches.
        return appWebViewDataDir
            .walkBottomUp()
            .firstOrNull { it.exists() && it.isFile && it.name == COOKIES_FILE }
    }

    override fun getLocalStoragePaths(): List<String> {
        return appWebViewDataDir.walkTopDown()
            .filter { it.exists() && it.isDirectory && it.name == LOCAL_STORAGE_FOLDER }
            .map { it.absolutePath }
            .toList()
    }

    companion object {
        private const val WEBVIEW_FOLDER = "app_webview"
        private const val COOKIES_FILE = "Cookies"
        private const val LOCAL_STORAGE_FOLDER = "Local Storage"
    }
}
