package com.fendator.capacitor

import android.webkit.CookieManager
import com.fendator.capacitor.app.AppWebChromeClient
import com.fendator.capacitor.testing.Page
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startedAppHasItsPluginsPageChromeClientAndCookies() {
        val page = Page.start()

        StartApp.PLUGINS.forEach { assertTrue(it, page.bridge.getPlugin(it) != null) }
        assertEquals(page.bridge.localUrl, page.bridge.webView.url)
        assertTrue(shadowOf(page.bridge.webView).webChromeClient is AppWebChromeClient)
        // Robolectric's cookie manager keeps no third-party flag; the app's accept-cookie setting is kept.
        assertTrue(CookieManager.getInstance().acceptCookie())
        // A page call reaches a plugin and its answer comes back to the page.
        val answer = page.call("FendatorDeepLink", "notifyReadyForMessages")
        assertEquals(true, answer.getBoolean("success"))
    }
}
