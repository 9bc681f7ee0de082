/*
 * Starts the app through Page and checks that the tracking plugin's initialize and the deep link
 * plugin's notifyReadyForMessages each answer the page with success true.
 */
package com.fendator.capacitor

import com.fendator.capacitor.testing.Page
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    @Test
    fun trackingAndDeepLinkResolve() {
        val page = Page.start()
        assertTrue(page.call("FendatorTracking", "initialize").getBoolean("success"))
        assertTrue(page.call("FendatorDeepLink", "notifyReadyForMessages").getBoolean("success"))
    }
}
