package com.fendator.capacitor

import android.os.Looper
import com.fendator.capacitor.testing.Page
import com.fendator.capacitor.testing.RecordingWebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Starts the app under Robolectric, posts each plugin call from the file named by `-Dcalls=` (one
 * bridge message a line) as the page does, and prints what comes back to the web view. Run on its
 * own (see README); the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val page = Page.start()
        println("plugins: " + PLUGINS.filter { page.bridge.getPlugin(it) != null })
        println("page: " + page.bridge.webView.url)
        // Stops at once, with the flag to use, when no calls file is named.
        val calls = File(System.getProperty("calls") ?: error("name the calls file with -Dcalls=FILE"))
        calls.readLines().filter { it.isNotBlank() }.forEach { line ->
            val seen = RecordingWebView.evaluated.size
            println("> $line")
            page.handler.postMessage(line)
            // The real sleep lets work on other threads, such as the bridge's and the network,
            // run.
            Thread.sleep(500)
            // The main looper's clock moves on as far as the real one did, for delayed work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            RecordingWebView.evaluated.drop(seen).forEach { println("< $it") }
        }
    }

    companion object {
        val PLUGINS = listOf(
            "FendatorNativeModal", "FendatorTabs", "FendatorPasscode", "FendatorParse", "FendatorUtils",
            "FendatorContactPicker", "FendatorVideo", "FendatorImageGallery", "FendatorTracking",
            "FendatorDeepLink", "FendatorPdfViewer"
        )
    }
}
