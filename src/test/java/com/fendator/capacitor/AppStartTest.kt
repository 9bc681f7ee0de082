/*
 * Starts the app once under Robolectric and checks what startup leaves in place: every plugin in
 * StartApp.PLUGINS registered on the bridge, the bridge's WebView on the local url with the app's
 * chrome client, and third-party cookies accepted for that WebView.
 */
package com.fendator.capacitor

import android.webkit.CookieManager
import android.webkit.RoboCookieManager
import android.webkit.WebView
import com.fendator.capacitor.app.AppWebChromeClient
import com.fendator.capacitor.testing.Page
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCookieManager
import org.robolectric.util.ReflectionHelpers

/** Robolectric's cookie manager keeps no third-party setting; this one, standing in for the device's, does. */
class ThirdPartyCookieManager : RoboCookieManager() {
    /**
     * Keeps only the WebViews whose latest call was true, so a later false takes a view out again.
     */
    private val accepting = mutableSetOf<WebView>()

    override fun setAcceptThirdPartyCookies(webview: WebView, accept: Boolean) {
        if (accept) accepting += webview else accepting -= webview
    }

    override fun acceptThirdPartyCookies(webview: WebView) = webview in accepting
}

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startedAppHasItsPluginsPageChromeClientAndCookies() {
        // Installed before Page.start so the flag the app sets while starting is recorded by this
        // manager.
        ReflectionHelpers.setStaticField(ShadowCookieManager::class.java, "cookieManager", ThirdPartyCookieManager())
        val page = Page.start()

        StartApp.PLUGINS.forEach { assertTrue(it, page.bridge.getPlugin(it) != null) }
        assertEquals(page.bridge.localUrl, page.bridge.webView.url)
        assertTrue(shadowOf(page.bridge.webView).webChromeClient is AppWebChromeClient)
        assertTrue(CookieManager.getInstance().acceptThirdPartyCookies(page.bridge.webView))
    }
}
