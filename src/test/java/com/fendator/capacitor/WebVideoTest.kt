/*
 * Checks how AppWebChromeClient, the web view's chrome client, shows and hides the full-screen
 * custom view that the page asks for, as for video. The fields build a fresh Page for each test
 * instance. show passes a callback that adds each view told to hide to hidden, so the order of
 * hide calls can be checked.
 */
package com.fendator.capacitor

import android.view.View
import android.webkit.WebChromeClient.CustomViewCallback
import android.widget.FrameLayout
import com.fendator.capacitor.app.AppWebChromeClient
import com.fendator.capacitor.testing.Page
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The four flags for sticky immersive mode, with both bars hidden; tests mask the decor's flags
 * with them.
 */
private const val IMMERSIVE = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

@RunWith(RobolectricTestRunner::class)
class WebVideoTest {
    private val page = Page.start()
    private val decor = page.activity.window.decorView
    private val client = shadowOf(page.bridge.webView).webChromeClient as AppWebChromeClient
    private val hidden = mutableListOf<View>()
    private fun show(view: View) = client.onShowCustomView(view, CustomViewCallback { hidden += view })

    @Test
    fun customViewCoversDecorUntilHidden() {
        val video = FrameLayout(page.activity)
        show(video)
        assertSame(decor, video.parent)
        assertEquals(IMMERSIVE, decor.systemUiVisibility and IMMERSIVE)
        client.onHideCustomView()
        assertNull(video.parent)
        // Every flag, not only IMMERSIVE, is back to zero once the view is hidden.
        assertEquals(0, decor.systemUiVisibility)
        assertEquals(listOf(video), hidden)
    }

    @Test
    fun secondViewHidesTheFirstAndNonFrameLayoutIsRefused() {
        val first = FrameLayout(page.activity)
        show(first)
        val refused = listOf(FrameLayout(page.activity), View(page.activity))
        // By the order expected below, showing the second FrameLayout hides it at once and then
        // hides the first; the plain View is refused after that.
        refused.forEach { show(it); assertNull(it.parent) }
        assertNull(first.parent)
        assertEquals(0, decor.systemUiVisibility)
        // Each refused view is told at once that it is hidden.
        assertEquals(listOf(refused[0], first, refused[1]), hidden)
    }
}
