/*
 * Moves the Capacitor bridge's single WebView out of the current activity into a new ModalActivity
 * and later back again. prepareTransferToModal snapshots the WebView's parent, swaps the WebView
 * for an ImageView of that snapshot, pushes the parent on a stack and stores an Intent;
 * transferToModal must follow to start the activity and record whether back may dismiss it.
 * leaveModal or a back press restores the WebView through moveWebViewAfterDismiss, which pops both
 * stacks together. The companion gives ModalActivity access to the most recently started plugin
 * instance.
 */
package com.fendator.capacitor.plugin.NativeModal

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.util.activity.runOnUiThreadWithDelay
import java.util.ArrayDeque

@CapacitorPlugin(name = "FendatorNativeModal", permissions = [])
class FendatorNativeModal : Plugin() {
    companion object {
        /**
         * Set in handleOnStart; any companion call made before that throws through the instance
         * getter.
         */
        private var _instance: FendatorNativeModal? = null

        private val instance: FendatorNativeModal
            get() = _instance ?: throw Exception("FendatorNativeModal not initialized!")

        fun setBridgeContext(context: Context) {
            // Overwrites the Bridge's private context field by reflection with whichever context
            // is passed in.
            Bridge::class.java.getDeclaredField("context").let {
                it.isAccessible = true
                it.set(instance.bridge, context)
            }
        }

        fun getWebView(): WebView {
            return instance.bridge.webView
        }

        fun canDismissModal(): Boolean {
            // peek returns null on an empty deque, so with no modal open this answers false.
            return instance.modalDismissabilityStack.peek() ?: false
        }

        fun willExecuteOnBackPressed() {
            instance.notifyListeners(Event.MODAL_WILL_DISMISS.eventName, JSObject("{}"))
        }

        fun didExecuteOnBackPressed() {
            // Dismiss events are sent only after the WebView is back in its earlier parent.
            instance.moveWebViewAfterDismiss {
                instance.notifyListeners(Event.MODAL_DID_DISMISS.eventName, JSObject("{}"))
            }
        }

        enum class Event(val eventName: String) {
            MODAL_WILL_DISMISS("modalWillDismissEvent"),
            MODAL_DID_DISMISS("modalDidDismissEvent"),
        }
    }

    private val pluginData by lazy { NativeModalData(context.resources, this) }
    /**
     * Pushed in prepareTransferToModal and popped in moveWebViewAfterDismiss; its size is the
     * modal depth checked against maxModalDepth.
     */
    private val activityViewGroupStack = ArrayDeque<ViewGroup>()
    /**
     * Pushed in transferToModal and popped together with activityViewGroupStack, so its top
     * belongs to the topmost modal.
     */
    private val modalDismissabilityStack = ArrayDeque<Boolean>()
    private val PARAM_DELAY_TO_SNAPSHOT = "delayToSnapshot"
    private val PARAM_DISMISSABLE = "dismissable"

    private var pendingIntent: Intent? = null

    override fun handleOnStart() {
        super.handleOnStart()
        _instance = this
    }

    private fun moveWebViewAfterDismiss(onComplete: () -> Unit) {
        // Waits delayToWebViewReplace, e.g. 50 + a 300 ms animation = 350 ms. Inserting at index 0
        // puts the WebView beneath the snapshot, which stays visible another 50 ms before
        // removeViewAt(1) drops it.
        runOnUiThreadWithDelay(this.bridge.activity, pluginData.delayToWebViewReplace) {
            (bridge.webView.parent as ViewGroup).removeView(bridge.webView)
            activityViewGroupStack.pop().let { viewGroup ->
                viewGroup.addView(bridge.webView, 0)
                modalDismissabilityStack.pop()

                runOnUiThreadWithDelay(this.bridge.activity, pluginData.delayToSnapshotRemove) {
                    viewGroup.removeViewAt(1)
                    onComplete()
                }
            }
        }
    }

    @PluginMethod
    fun prepareTransferToModal(call: PluginCall) {
        // With the default maxModalDepth of 2, a third nested prepare is rejected.
        if (activityViewGroupStack.count() == pluginData.maxModalDepth) {
            call.reject("Maximum modal depth reached.")
            return
        }

        val viewGroup = bridge.webView.parent as ViewGroup
        // Pushed before the snapshot is taken, so a prepare still waiting on its delay already
        // counts toward the depth.
        activityViewGroupStack.push(viewGroup)

        // Dummy ImageView will be used as a placeholder while WebView is recreated on another activity.
        val dummyImageView = ImageView(context)
        val createModal = {
            // Take screenshot to serve as backdrop while recreating WebView
            val screenshotBitmap = Bitmap.createBitmap(viewGroup.width, viewGroup.height, Bitmap.Config.ARGB_8888)
            viewGroup.draw(Canvas(screenshotBitmap))
            dummyImageView.setImageBitmap(screenshotBitmap)

            pendingIntent = Intent(this.activity, ModalActivity::class.java)
            // Resolved before the WebView is detached: the answer is posted through the WebView,
            // which holds posts made while detached until it is attached again.
            call.resolve()

            // Disassociate WebView and ViewGroup
            bridge.executeOnMainThread {
                // The snapshot is added before the WebView is removed, so the parent is never left
                // blank.
                viewGroup.addView(dummyImageView)
                viewGroup.removeView(bridge.webView)
            }
        }

        // The delay is in seconds; e.g. 0.2 takes the snapshot after 200 ms. The snapshot draws
        // the views, so it runs on the main thread.
        val delayToSnapshot = call.getDouble(PARAM_DELAY_TO_SNAPSHOT) ?: pluginData.defaultDelayToSnapshot
        // A zero or negative delay skips the timer and just posts to the main thread.
        if (delayToSnapshot > 0) {
            runOnUiThreadWithDelay(this.bridge.activity, (delayToSnapshot * 1000).toLong()) { createModal() }
        } else {
            bridge.executeOnMainThread { createModal() }
        }
    }

    @PluginMethod
    fun transferToModal(call: PluginCall) {
        // pendingIntent is set only inside createModal, so calling this before a delayed snapshot
        // has run is rejected.
        if (pendingIntent == null) {
            call.reject("Should have called prepareTransferToModal(call:) first.")
            return
        }

        // Missing dismissable defaults to false, which makes ModalActivity ignore back presses.
        modalDismissabilityStack.push(call.getBoolean(PARAM_DISMISSABLE) ?: false)
        bridge.activity.startActivity(pendingIntent!!)
        // Cleared so each prepare allows exactly one transfer.
        pendingIntent = null
        call.resolve()
    }

    @PluginMethod
    fun leaveModal(call: PluginCall) {
        // Nothing to restore when no modal was prepared or the current activity is the main one.
        if (activityViewGroupStack.count() == 0 || this.activity is MainActivity) {
            call.resolve()
            return
        }

        this.activity.finish()

        moveWebViewAfterDismiss {
            call.resolve()
        }
    }
}
