package com.fendator.capacitor

import android.app.NotificationManager
import android.content.Intent
import com.fendator.capacitor.plugin.Parse.FendatorMessagingService
import com.fendator.capacitor.testing.Page
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A sandbox of its own (the package is empty, it only keys a new sandbox): ParseInitializationListener, FendatorParse
// and VisibilityManager keep static state for a sandbox's life, so only a fresh one has the app's first start.
@Config(instrumentedPackages = ["com.fendator.capacitor.firststart"])
class ParsePushReceiptTest {
    @Test
    fun pushWaitsForInitialisationIsShownAndOpensIntoThePage() {
        val app = RuntimeEnvironment.getApplication()
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Not create(): it idles the main looper, which lets the device token in before the push.
        val service = Robolectric.buildService(FendatorMessagingService::class.java).get()
        // Each push gets a push_id of its own, so no two pushes share an id.
        fun push(n: Int) = service.onMessageReceived(RemoteMessage(mapOf("push_id" to "$n-${System.nanoTime()}",
            "time" to "2026-01-01T00:00:00Z", "data" to """{"alert":"Hi","n":$n}""")))
        push(1)
        // Before Parse is initialised, the push is held and nothing is broadcast yet.
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
        Page.await { shown.size() == 1 } // after setInitialized, through ParsePushBroadcastReceiver
        // Parse's receiver opens a push through TaskStackBuilder, which Robolectric does not record: as the host,
        // start MainActivity with the extras of the notification's open intent.
        val open = Intent(app, MainActivity::class.java).putExtras(shadowOf(shown.allNotifications[0].contentIntent).savedIntent)
        // The open intent reaches the activity before postCreate and resume, as when a tapped
        // notification starts the app.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start().newIntent(open)
        val page = Page(controller.postCreate(null).resume().visible())
        val events = page.listen("FendatorParse", "messagePushed")
        // The opened push is sent on to the page after the page says it is ready for messages.
        page.call("FendatorParse", "notifyReadyForMessages")
        assertEquals(1, page.awaitAnswer(events).getJSONObject("data").getInt("n"))
        push(2) // visible: handed on at once to the running activity
        // The push reaches the visible activity through a started activity, which the host must
        // hand on as a new intent.
        controller.newIntent(shadowOf(app).nextStartedActivity)
        assertEquals(2, page.awaitAnswer(events, count = 2).getJSONObject("data").getInt("n"))
        // Once paused, the activity is no longer visible, so a push is shown as a notification
        // again.
        controller.pause()
        push(3)
        Page.await { shown.size() == 2 }
    }
}
