package com.fendator.capacitor.testing

import android.os.Looper
import com.fendator.capacitor.MainActivity
import com.getcapacitor.Bridge
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.atomic.AtomicInteger

/**
 * Acts as the web page: starts the app as the host does, posts plugin calls through the bridge's
 * `androidBridge` interface and reads what comes back through `window.Capacitor.fromNative`.
 */
class Page(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    val bridge: Bridge get() = activity.bridge
    /**
     * Looked up under the name the bridge registers its interface with.
     */
    val handler get() = shadowOf(bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler

    /** Posts a call as the page does and returns its callback id. */
    fun post(pluginId: String, methodName: String, options: String = "{}"): String {
        // The counter is static and never reset, so ids stay unique across pages and tests; the
        // first id is "1".
        val callbackId = nextId.incrementAndGet().toString()
        // options is spliced in raw, so it must be valid JSON; ids and names are not escaped.
        handler.postMessage(
            """{"type":"message","callbackId":"$callbackId","pluginId":"$pluginId",""" +
                """"methodName":"$methodName","options":$options}"""
        )
        return callbackId
    }

    /** Posts a call and waits for its first answer. */
    fun call(pluginId: String, methodName: String, options: String = "{}", timeoutMs: Long = 10_000): JSONObject =
        awaitAnswer(post(pluginId, methodName, options), timeoutMs)

    /** Registers a listener for an event; its events come back under the returned callback id. */
    fun listen(pluginId: String, eventName: String): String =
        post(pluginId, "addListener", """{"eventName":"$eventName"}""")

    /**
     * Rescans every recorded script on each call; a listener's events all share its callback id.
     */
    fun answers(callbackId: String): List<JSONObject> = fromNative().filter { it.optString("callbackId") == callbackId }

    fun awaitAnswer(callbackId: String, timeoutMs: Long = 10_000, count: Int = 1): JSONObject {
        await(timeoutMs) { answers(callbackId).size >= count }
        // count is 1-based: count 2 returns the second answer.
        return answers(callbackId)[count - 1]
    }

    companion object {
        private val nextId = AtomicInteger()

        fun start(): Page {
            // The record is static, so it is cleared to keep earlier tests' scripts out of this
            // page's answers.
            RecordingWebView.evaluated.clear()
            val page = Page(Robolectric.buildActivity(MainActivity::class.java).setup())
            idle()
            return page
        }

        fun fromNative(): List<JSONObject> = RecordingWebView.evaluated
            .filter { it.startsWith(PREFIX) }
            .map { JSONObject(it.removePrefix(PREFIX).removeSuffix(")")) }

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Runs the main looper until the condition holds, for background work that posts back. */
        fun await(timeoutMs: Long = 10_000, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (true) {
                // Runs queued work before each check; on timeout, check throws
                // IllegalStateException.
                idle()
                if (condition()) return
                check(System.currentTimeMillis() < end) { "timed out waiting" }
                // Gives background threads time to post their results back to the main looper.
                Thread.sleep(20)
            }
        }

        private const val PREFIX = "window.Capacitor.fromNative("
    }
}
