/*
 * Drives the tabs plugin from a page. Opening a tab shows a dialog, and ModalView.instance holds
 * the tab's web view. The tests then change the tab's title, url and right button by tabId, call
 * the web view's client and chrome client callbacks directly, and check the events the page
 * receives. The file chooser goes through the host activity's result flow. Closing dismisses the
 * dialog, sends closed and clears ModalView.instance. Missing or unknown arguments must reject
 * with the exact messages the page sees.
 */
package com.fendator.capacitor

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.webkit.*
import android.webkit.WebChromeClient.FileChooserParams
import android.widget.*
import com.fendator.capacitor.plugin.Tabs.ModalView
import com.fendator.capacitor.testing.Page
import com.fendator.capacitor.testing.tree
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class TabsTest {
    /**
     * Plugin name; b is the base url that every tab in these tests loads.
     */
    private val t = "FendatorTabs"
    private val b = "http://127.0.0.1/"

    /**
     * ok asserts success, error returns the rejection message, and open returns the new tab's id,
     * which later calls need.
     */
    private fun Page.ok(m: String, o: String) = assertTrue(call(t, m, o).getBoolean("success"))
    private fun Page.error(m: String, o: String) = call(t, m, o).getJSONObject("error").getString("message")
    private fun Page.open(o: String) = call(t, "open", o).getJSONObject("data").getString("tabId")

    @Test
    fun tabWorksFromThePage() {
        val page = Page.start()
        // One listener per event, all registered before the tab opens.
        val ev = listOf("loadStarted", "loadFinished", "loadError", "buttonPressed", "closed").associateWith { page.listen(t, it) }
        val tab = page.open("""{"url":"${b}a","title":"A"}""")
        val dialog = ShadowDialog.getLatestDialog()
        // Rebuilt on each use, so every lookup sees the views as they are after the latest change.
        val tree = { dialog.window!!.decorView.tree() }
        val web = ModalView.instance!!.webView
        assertEquals("${b}a", shadowOf(web).lastLoadedUrl)
        // Dark text, as the tab's bar is light.
        assertTrue(Color.luminance((tree().single { it is TextView && it.text == "A" } as TextView).currentTextColor) < 0.5f)
        page.ok("setTitle", """{"tabId":"$tab","title":"B"}""")
        page.ok("openUrl", """{"tabId":"$tab","url":"$b"}""")
        // single() fails unless exactly one text shows the new title.
        tree().single { it is TextView && it.text == "B" }
        assertEquals(b, shadowOf(web).lastLoadedUrl)

        // Robolectric loads no pages, so the client callbacks are invoked by hand to make the
        // plugin send its load events.
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, b, null)
        client.onPageFinished(web, b)
        // A dynamic proxy stands in as the WebResourceRequest: getUrl returns the base url and
        // every other method returns true, which fits its boolean getters.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
            if (m.name == "getUrl") Uri.parse(b) else true
        }
        client.onReceivedError(web, request as WebResourceRequest, object : WebResourceError() {
            override fun getErrorCode() = -6
            override fun getDescription() = "down"
        })
        // Waits for the event's first answer, checks that it carries this tab's id, and returns
        // its result object.
        fun result(e: String) = page.awaitAnswer(ev.getValue(e)).getJSONObject("data").also { assertEquals(tab, it.get("tabId")) }
            .getJSONObject("result")
        assertEquals(b, result("loadStarted").getString("url"))
        assertEquals(b, result("loadFinished").getString("url"))
        assertEquals("down", result("loadError").getString("description"))

        page.ok("setRightButton", """{"tabId":"$tab","title":"Go"}""")
        // A title produces a text Button, and clicking it must send buttonPressed.
        tree().single { it is Button && it.text == "Go" }.performClick()
        result("buttonPressed")
        // An icon name replaces the text button with an ImageButton whose drawable is created from
        // the resource of that name.
        page.ok("setRightButton", """{"tabId":"$tab","icon":"grid_48"}""")
        val icon = tree().single { it is ImageButton } as ImageButton
        assertEquals(R.drawable.grid_48, shadowOf(icon.drawable).createdFromResId)

        var chosen: Array<Uri>? = null
        // Stub params return an ACTION_GET_CONTENT intent; the callback stores whatever uris the
        // chooser hands back.
        shadowOf(web).webChromeClient!!.onShowFileChooser(web, { chosen = it }, object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf<String>()
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        })
        val host = shadowOf(page.activity)
        val started = host.nextStartedActivityForResult
        // The tab starts the chooser for a result through the host activity, using request code
        // 90.
        assertEquals(90, started.requestCode)
        val file = Uri.parse("content://f")
        // Delivering the result to the host activity must reach the tab's callback with the chosen
        // uri.
        host.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), chosen)

        page.ok("close", """{"tabId":"$tab"}""")
        assertFalse(dialog.isShowing)
        result("closed")
        // Closing also clears the static instance.
        assertNull(ModalView.instance)
    }

    @Test
    fun missingArgumentsReject() {
        val page = Page.start()
        // A rejected open shows no dialog.
        assertEquals("`url` not provided", page.error("open", """{"title":"A"}"""))
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals("`tabId` not provided", page.error("setTitle", """{"title":"A"}"""))
        assertEquals("No tab found with tabId: x", page.error("close", """{"tabId":"x"}"""))
        // An open tab is needed so that these calls get past the tab lookup to their own argument
        // checks.
        val tab = page.open("""{"url":"$b"}""")
        assertEquals("`url` not provided", page.error("openUrl", """{"tabId":"$tab"}"""))
        assertEquals("`title` not provided", page.error("setTitle", """{"tabId":"$tab"}"""))
        // setRightButton accepts either a title or an icon and rejects the call when both are
        // missing.
        assertEquals("`title` or `icon` should be provided", page.error("setRightButton", """{"tabId":"$tab"}"""))
    }
}
