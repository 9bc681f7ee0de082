/*
 * Drives the native modal plugin from a simulated page under Robolectric. Each test starts a Page,
 * sends plugin calls by name with JSON options, and then checks three things: where the web view
 * sits in the view tree, which answers and events reach the page, and which error messages come
 * back. The open helper keeps the required order of prepareTransferToModal before transferToModal,
 * and it acts as the host by building the ModalActivity from the intent the bridge's activity
 * started. Moving the web view back is delayed, so tests advance the main looper's clock with
 * idleFor instead of waiting in real time.
 */
package com.fendator.capacitor

import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import com.fendator.capacitor.plugin.NativeModal.ModalActivity
import com.fendator.capacitor.plugin.NativeModal.NativeModalData
import com.fendator.capacitor.testing.Page
import com.getcapacitor.Plugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class NativeModalTest {
    /**
     * Plugin name given as the first argument to every call, post and listen in this class.
     */
    private val m = "FendatorNativeModal"

    /** prepare, transfer, and the host starts the ModalActivity the bridge's activity asked for. */
    private fun Page.open(dismissable: Boolean): ModalActivity {
        // With a delay of 0 the snapshot does not wait on the main looper's clock, unlike the 0.2
        // case in the snapshot test, so a plain call gets its answer.
        assertTrue(call(m, "prepareTransferToModal", """{"delayToSnapshot":0}""").getBoolean("success"))
        // post rather than call: the answer only comes once the modal activity below is set up, so
        // waiting for it here would never return.
        val id = post(m, "transferToModal", """{"dismissable":$dismissable}""")
        var started: android.content.Intent? = null
        // Robolectric records started activities but does not launch them, so this polls until the
        // transfer has asked for one and keeps its intent.
        Page.await { shadowOf(bridge.activity).nextStartedActivity?.also { started = it } != null }
        // setup() runs create, start, postCreate, resume and visible, so the modal's layout exists
        // for the web view to be attached to.
        val modal = Robolectric.buildActivity(ModalActivity::class.java, started).setup().get()
        // The answer reaches the page once the web view is attached in the modal.
        assertTrue(awaitAnswer(id).getBoolean("success"))
        // Callers of open rely on this state: the web view now sits inside the modal's layout.
        assertSame(modal.findViewById<ViewGroup>(R.id.modal_activity_layout), bridge.webView.parent)
        return modal
    }

    /** Runs the main looper's clock on until the condition holds (the move back is delayed). */
    private fun pass(condition: () -> Boolean) =
        Page.await { shadowOf(Looper.getMainLooper()).idleFor(50, MILLISECONDS); condition() }

    @Test
    fun webViewMovesIntoModalAndBack() {
        val page = Page.start()
        val webView = page.bridge.webView
        // Kept so the test can check the original container after the round trip.
        val parent = webView.parent as ViewGroup
        val modal = page.open(true)
        // While the web view is away, its original parent holds only an ImageView with a drawable,
        // which is the snapshot taken by prepare.
        assertTrue((parent.getChildAt(0) as ImageView).drawable != null)
        assertEquals(1, parent.childCount)

        val id = page.post(m, "leaveModal")
        Page.await { modal.isFinishing }
        // Moved back only after slide_down_animation_duration (300) + 50 ms.
        shadowOf(Looper.getMainLooper()).idleFor(300, MILLISECONDS)
        // After exactly 300 ms the 50 ms margin is still pending, so the web view has not moved
        // yet.
        assertSame(modal.findViewById<ViewGroup>(R.id.modal_activity_layout), webView.parent)
        // pass steps the clock 50 ms at a time until leaveModal's answer arrives, and that answer
        // follows the move back.
        pass { page.answers(id).isNotEmpty() }
        // The snapshot image is gone and the web view is again its parent's only child.
        assertSame(webView, parent.getChildAt(0))
        assertEquals(1, parent.childCount)
    }

    @Test
    fun backDismissesOnlyADismissableModalAndDepthIsLimited() {
        val page = Page.start()
        val will = page.listen(m, "modalWillDismissEvent")
        val did = page.listen(m, "modalDidDismissEvent")
        // A non-dismissable modal comes first, so the test can check that a back press is ignored.
        val first = page.open(false)
        first.onBackPressed()
        // Lets any work posted by the back press run before checking that the activity did not
        // finish.
        Page.idle()
        assertFalse(first.isFinishing)

        // The second modal stacks on the first; with two modals open, a further prepare is
        // rejected.
        val second = page.open(true)
        val over = page.call(m, "prepareTransferToModal", """{"delayToSnapshot":0}""")
        assertEquals("Maximum modal depth reached.", over.getJSONObject("error").getString("message"))

        second.onBackPressed()
        assertTrue(second.isFinishing)
        // The did-dismiss event follows the delayed move back, so the clock is stepped until it
        // arrives; by then the will-dismiss event must have come exactly once.
        pass { page.answers(did).isNotEmpty() }
        assertEquals(1, page.answers(will).size)
        val layout = first.findViewById<ViewGroup>(R.id.modal_activity_layout)
        // The web view returns to the first modal's layout, not to the activity's original
        // container.
        assertSame(page.bridge.webView, layout.getChildAt(0))
        assertEquals(1, layout.childCount)
    }

    @Test
    fun snapshotDelayRunsOnTheMainThreadAndAWholeNumberInTheConfigIsRead() {
        val page = Page.start()
        val parent = page.bridge.webView.parent as ViewGroup
        // The delay is given in seconds: 0.2 matches the 200 ms the clock is moved below.
        val id = page.post(m, "prepareTransferToModal", """{"delayToSnapshot":0.2}""")
        // Calls run one after another on the bridge's thread: once this one answers, prepare has run.
        page.call("FendatorTracking", "initialize")
        // Prepare has run, but its answer waits on a delayed main-looper task that has not been
        // stepped yet.
        assertTrue(page.answers(id).isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(200, MILLISECONDS)
        assertTrue(page.answers(id)[0].getBoolean("success"))
        // Once the delay has passed, the snapshot replaces the web view in its parent.
        assertTrue(parent.getChildAt(0) is ImageView)

        // This config returns the Int 1 for defaultDelayToSnapshot, to check that a whole number
        // is read as the Double 1.0.
        val config = object : Plugin() {
            override fun getConfigValue(key: String) = if (key == "defaultDelayToSnapshot") 1 else null
        }
        assertEquals(1.0, NativeModalData(page.activity.resources, config).defaultDelayToSnapshot, 0.0)
    }

    @Test
    fun transferWithoutPrepareIsRejected() {
        val page = Page.start()
        val answer = page.call(m, "transferToModal")
        assertEquals("Should have called prepareTransferToModal(call:) first.", answer.getJSONObject("error").getString("message"))
        // A rejected transfer starts no ModalActivity.
        assertEquals(null, shadowOf(page.activity).nextStartedActivity)
    }
}
