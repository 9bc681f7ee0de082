/*
 * Checks the Parse push plugin against a running Parse Server. Tests start the app, act through
 * plugin calls from a page, and then read the installation record straight from the server with
 * the master key to see what was saved. Saves made during startup land some time after the start
 * returns, so checks that depend on them poll with Page.await. The server and installation helpers
 * are internal so that other test classes in this package can share them.
 */
package com.fendator.capacitor

import com.fendator.capacitor.plugin.Parse.FendatorParseConfig
import com.fendator.capacitor.plugin.Parse.ParseInitializationListener
import com.fendator.capacitor.testing.Page
import com.google.firebase.iid.FirebaseInstanceId
import com.parse.ParseInstallation
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** The running Parse Server (scripts/parse-server.sh), asked with its master key. */
internal fun server(path: String, put: String? = null): JSONObject {
    val c = URL("http://127.0.0.1:1337/parse/$path").openConnection() as HttpURLConnection
    // Every request sends the application id and master key headers, so the server does not apply
    // the record's ACL to these reads and writes.
    c.setRequestProperty("X-Parse-Application-Id", "fendator-local")
    c.setRequestProperty("X-Parse-Master-Key", "local-master-key")
    // Given a body, the request becomes a PUT that updates the object at path; otherwise it is a
    // GET. In both cases the response body is parsed as one JSON object.
    if (put != null) c.apply { requestMethod = "PUT"; doOutput = true }.outputStream.write(put.toByteArray())
    return JSONObject(c.inputStream.reader().readText())
}

/**
 * Queries installations by installationId and returns null when nothing matches, since
 * optJSONObject(0) gives null on an empty results array.
 */
internal fun installation(id: String): JSONObject? =
    server("installations?where=" + URLEncoder.encode("""{"installationId":"$id"}""", "UTF-8"))
        .getJSONArray("results").optJSONObject(0)

/**
 * True only for a non-null array that holds the string; a null array, as optJSONArray gives for a
 * missing field, counts as not holding it.
 */
private fun JSONArray?.has(value: String) = this != null && (0 until length()).any { getString(it) == value }

@RunWith(RobolectricTestRunner::class)
class ParsePushTest {
    /**
     * Plugin name used by every call in this class.
     */
    private val p = "FendatorParse"

    @Test
    fun startSavesDeviceTokenAndBroadcastChannelOnServer() {
        Page.start()
        // Each started app has new preferences and so a new device token: finding it on the server shows this start saved it.
        val task = FirebaseInstanceId.getInstance().instanceId
        Page.await { task.isComplete }
        val id = ParseInstallation.getCurrentInstallation().installationId
        Page.await {
            // Polls until the record carries this start's token and its channels hold the empty
            // string, which Parse uses as the broadcast channel.
            installation(id)?.let { it.optString("deviceToken") == task.result.token && it.optJSONArray("channels").has("") } == true
        }
        assertTrue(ParseInitializationListener.isInitialized())
    }

    @Test
    fun pageChangesAndListsChannelsOnServer() {
        val page = Page.start()
        val id = page.call(p, "installationInfo").getJSONObject("data").getString("id")
        assertTrue(page.call(p, "subscribe", """{"channel":"news"}""").getBoolean("success"))
        // Read straight after subscribe answers, without polling, so the save must be complete
        // before success is returned.
        val channels = installation(id)!!.getJSONArray("channels")
        assertTrue(channels.has("news"))
        // The page's list must match the server's exactly, order included, because the two JSON
        // strings are compared.
        assertEquals(channels.toString(), page.call(p, "subscribedChannels").getJSONObject("data").getJSONArray("channels").toString())
        assertTrue(page.call(p, "unsubscribe", """{"channel":"news"}""").getBoolean("success"))
        assertFalse(installation(id)!!.getJSONArray("channels").has("news"))
        // These calls only need to report success here; their data is not checked.
        listOf("registerForNotifications", "getPushStatus", "getBadgeNumber", "setBadgeNumber")
            .forEach { assertTrue(it, page.call(p, it).getBoolean("success")) }
    }

    @Test
    fun channelCallsRejectWithoutChannelOrWhenTheServerRefusesTheSave() {
        val page = Page.start()
        listOf("subscribe", "unsubscribe").forEach {
            assertEquals("`channel` not provided", page.call(p, it).getJSONObject("error").getString("message"))
        }
        val id = page.call(p, "installationInfo").getJSONObject("data").getString("id")
        // Waits for startup to save the installation, so that it has an objectId to address.
        Page.await { installation(id) != null }
        val path = "installations/" + installation(id)!!.getString("objectId")
        // An empty ACL lets only the master key write the record, so the plugin's save is refused
        // and the page gets the server's error message.
        server(path, """{"ACL":{}}""") // nobody but the master key may write it
        try {
            val answer = page.call(p, "subscribe", """{"channel":"refused"}""")
            assertEquals("Object not found.", answer.getJSONObject("error").getString("message"))
        } finally {
            // Restores public read and write in finally, whatever the assertion did.
            server(path, """{"ACL":{"*":{"read":true,"write":true}}}""")
        }
    }

    @Test
    fun configReadsNestedKeysAndFallsBackWhenAnObjectIsMissing() {
        // App.onCreate has loaded the bundled capacitor.config.json
        assertEquals("fendator-local", FendatorParseConfig.getString("android.firebase.projectId"))
        // Nested keys are read as dotted paths; the config has no ios object, so getObject gives
        // null and the getters below fall back.
        assertNull(FendatorParseConfig.getObject("ios"))
        // A missing key yields the given default, while getBoolean with no default yields true.
        assertEquals("x", FendatorParseConfig.getString("ios.firebase.apiKey", "x"))
        assertTrue(FendatorParseConfig.getBoolean("ios.enabled"))
    }
}
