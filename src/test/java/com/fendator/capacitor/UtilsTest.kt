/*
 * Drives the FendatorUtils plugin through Page calls and checks what it does to the activity: the
 * dial intent for tel: urls, the requested orientation, the reported status bar height and the
 * full-screen layout flags. StatusBarDecor gives the window a visible frame that starts below a
 * bar, which Robolectric's own frame lacks. The @After nulls FendatorUtils' statusBarHeight and
 * screenDensity so a bar measured in the xhdpi test is not seen by the next test.
 */
package com.fendator.capacitor

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.view.View
import com.fendator.capacitor.plugin.Utils.FendatorUtils
import com.fendator.capacitor.testing.Page
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup

/**
 * Mask for the two flags that lay the page out under the status bar; tests AND the decor's flags
 * with it so that other bits set on the decor do not matter.
 */
private const val FULL = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

/**
 * Returns the whole answer, for checks on success or error.
 */
private fun Page.utils(method: String, json: String = "{}") = call("FendatorUtils", method, json)
/**
 * Unwraps the answer's data object, for methods that report their result there and not as a
 * success flag.
 */
private fun Page.data(method: String, json: String = "{}") = utils(method, json).getJSONObject("data")

/** A phone's status bar over the window, which Robolectric's frame lacks: 48 px, 24 dp at xhdpi. */
@Implements(className = "com.android.internal.policy.DecorView")
class StatusBarDecor : ShadowViewGroup() {
    @Implementation
    override fun getWindowVisibleDisplayFrame(frame: Rect) {
        super.getWindowVisibleDisplayFrame(frame)
        // Robolectric fills the frame first and only its top is replaced, so left, right and
        // bottom stay as Robolectric gives them.
        frame.top = 48
    }
}

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    @After
    fun forgetStatusBar() = with(FendatorUtils) { statusBarHeight = null; screenDensity = null } // statics

    @Test
    @Config(qualifiers = "xhdpi", shadows = [StatusBarDecor::class])
    fun dialsSwitchesOrientationAndLaysOutFullScreen() {
        val page = Page.start()
        assertTrue(page.data("openTelephoneUrl", """{"url":"tel:123"}""").getBoolean("completed"))
        val dial = shadowOf(page.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:123", dial.action to dial.dataString)
        page.utils("allowAnyOrientation")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, page.activity.requestedOrientation)
        page.utils("forcePortrait")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.activity.requestedOrientation)
        // 48 px divided by xhdpi's density of 2 gives 24.
        assertEquals(24, page.data("getStatusBarInfo").getInt("height"))
        // Runs pending main-thread work before the layout flags are read.
        Page.idle()
        assertEquals(FULL, page.activity.window.decorView.systemUiVisibility and FULL)
        // These only have to answer success true; their effects are not checked.
        listOf("disableScrolling", "composeMail", "setStatusBarStyle", "showStatusBar", "hideStatusBar")
            .forEach { assertTrue(it, page.utils(it).getBoolean("success")) }
    }

    @Test
    fun rejectsBadUrlsAndReportsNoDialerNorStatusBar() {
        val page = Page.start()
        // Reads the message of a rejected call.
        fun error(json: String) = page.utils("openTelephoneUrl", json).getJSONObject("error").getString("message")
        assertEquals("Must provide a url to open", error("{}"))
        assertEquals("Must provide a telephone url", error("""{"url":"mailto:a@b.c"}"""))
        // No dialer: the dial intent throws; no package is named like a tel: url.
        shadowOf(page.activity.application).checkActivities(true)
        // The failed dial comes back as data with completed false, not as an error.
        assertFalse(page.data("openTelephoneUrl", """{"url":"tel:123"}""").getBoolean("completed"))
        // No status bar (Robolectric's frame): no height, no full-screen layout.
        assertFalse(page.data("getStatusBarInfo").has("height"))
        Page.idle()
        // Neither of the two layout flags is set, unlike in the xhdpi test.
        assertEquals(0, page.activity.window.decorView.systemUiVisibility and FULL)
    }
}
