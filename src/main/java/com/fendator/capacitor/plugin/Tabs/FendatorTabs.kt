/*
 * Manages modal web tabs for JavaScript. Each open call creates a ModalView and stores it under
 * that call's callbackId, which later calls pass back as tabId to close it, retitle it, load a URL
 * or set its right button. The instance set in handleOnStart lets other code send events through
 * notifyListeners. File-chooser results from the activity are sent to ModalView.instance.
 */
package com.fendator.capacitor.plugin.Tabs

import android.app.Activity
import android.content.Intent
import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.WeakHashMap

@CapacitorPlugin(name = "FendatorTabs", permissions = [], requestCodes = [ModalView.FILE_CHOOSER_REQUEST_CODE])
class FendatorTabs : Plugin() {

    /**
     * Keys are weak, so an entry can disappear once nothing else holds its callbackId string.
     */
    val modalViews = WeakHashMap<String, ModalView>()

    companion object {
        // This is set only in handleOnStart, so getInstance throws until the plugin has started.
        private var _instance: FendatorTabs? = null

        @Throws(Exception::class)
        fun getInstance(): FendatorTabs {
            if (_instance == null) throw Exception("TabsPlugin not initialized!")
            return _instance!!
        }

        // The payload is wrapped with the tab's id, for example {tabId: "123", result: {...}} for
        // a tab opened by callback "123", and sent under the event's eventName.
        fun notifyListeners(call: PluginCall, event: Event, data: JSObject) {
            val result = JSObject()
            result.put("tabId", call.callbackId)
            result.put("result", data)
            getInstance().notifyListeners(event.eventName, result)
        }
    }

    enum class Event(val eventName: String) {
        CLOSED("closed"),
        BUTTON_PRESSED("buttonPressed"),
        LOAD_STARTED("loadStarted"),
        LOAD_FINISHED("loadFinished"),
        LOAD_ERROR("loadError")
    }

    override fun handleOnStart() {
        super.handleOnStart()
        _instance = this
    }

    /**
     * Only the file-chooser request code registered in the annotation is handled; other results
     * are ignored.
     */
    override fun handleOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // request code of the file upload intent
        if (requestCode == ModalView.FILE_CHOOSER_REQUEST_CODE) {
            Logger.info("Got file upload intent result.")
            // Do nothing if ModalView has been closed in the meantime.
            val modalView = ModalView.instance
            if (modalView == null) {
                Logger.info("onActivityResult: ModalView.instance is null (already closed)")
            } else if (data != null && resultCode == Activity.RESULT_OK) {
                modalView.onFileUploadSelected(data.data)
            } else {
                modalView.onFileUploadSelected(null)
            }
        }
    }

    /**
     * Both a missing tabId and an unknown tabId reject the call and return null, so callers only
     * need to return.
     */
    private fun getTabModal(call: PluginCall) : ModalView? {
        val tabId = call.getString("tabId")
        if (tabId == null) {
            call.reject("`tabId` not provided")
            return null
        }
        return modalViews[tabId] ?: run {
            call.reject("No tab found with tabId: $tabId")
            null
        }
    }

    @PluginMethod
    fun open(call: PluginCall) {
        // The tab's id is this call's callbackId, and openModal receives the call, so resolving it
        // is left to ModalView.
        val modal = ModalView()
        modalViews[call.callbackId] = modal
        modal.openModal(call)
    }

    @PluginMethod
    fun close(call: PluginCall) {
        val modal = getTabModal(call) ?: return
        modal.close()
        call.resolve()
    }

    @PluginMethod
    fun setTitle(call: PluginCall) {
        val modal = getTabModal(call) ?: return
        val title = call.getString("title")
        if (title == null) {
            call.reject("`title` not provided")
            return
        }
        modal.setTitle(title)
        call.resolve()
    }

    @PluginMethod
    fun openUrl(call: PluginCall) {
        val url = call.getString("url")
        // The url is checked before the tab lookup, so a call that lacks both gets the url error.
        if (url == null) {
            call.reject("`url` not provided")
            return
        }
        val modal = getTabModal(call) ?: return

        // The WebView is driven on the main thread, and the call resolves once loading starts, not
        // when it finishes.
        bridge.executeOnMainThread {
            modal.webView.loadUrl(url)
            call.resolve()
        }
    }

    @PluginMethod
    fun setRightButton(call: PluginCall) {
        val modal = getTabModal(call) ?: return
        val title = call.getString("title")
        val icon = call.getString("icon")
        // At least one of title or icon is required, and the missing one is stored as null in the
        // button object.
        if (title == null && icon == null) {
            call.reject("`title` or `icon` should be provided")
            return
        }
        val button = JSObject()
        button.put("title", title)
        button.put("icon", icon)
        bridge.executeOnMainThread {
            modal.setRightButton(button)
            call.resolve()
        }
    }

}
