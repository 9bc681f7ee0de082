package com.fendator.capacitor.plugin.Tabs

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.graphics.Bitmap
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.fendator.capacitor.util.activity.getDrawableIdentifier
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

/**
 * One in-app tab: a full-screen dialog over the bridge's activity with a bar (close button, title,
 * right button slot) above a WebView. Views are built on the main thread in openModal, so every
 * other member must run after that block (the plugin posts its calls to the main thread too).
 */
class ModalView {

    companion object {
        /**
         * The most recently opened modal, null once it has closed. File chooser results go here.
         */
        var instance: ModalView? = null

        // Request code of the file chooser intent, listed in FendatorTabs' annotation.
        const val FILE_CHOOSER_REQUEST_CODE = 90

        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    }

    /**
     * Assigned only inside openModal's main-thread block; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView
        private set

    private lateinit var openCall: PluginCall
    private lateinit var dialog: Dialog
    private lateinit var titleView: TextView
    private lateinit var rightButtonSlot: FrameLayout

    /**
     * The page's waiting file chooser, or null when none waits. Each callback should get exactly
     * one value.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Everything in the posted block runs later on the main thread, so this method returns before
     * the dialog or any view exists.
     */
    fun openModal(call: PluginCall) {
        val url = call.getString("url")
        // Without a url the call is rejected and nothing is built; instance keeps its earlier
        // value.
        if (url == null) {
            call.reject("`url` not provided")
            return
        }
        // Set before the posted block, since every event of this tab, from the web view client to
        // the right button, is notified against this call.
        openCall = call
        val plugin = FendatorTabs.getInstance()
        val activity = plugin.activity

        plugin.bridge.executeOnMainThread {
            dialog = Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar)
            // The bar's views take the dialog's light theme, so their text reads on its background.
            val themed = dialog.context
            webView = createWebView(activity)
            titleView = TextView(themed).apply {
                text = call.getString("title") ?: ""
                gravity = Gravity.CENTER
                maxLines = 1
            }
            rightButtonSlot = FrameLayout(themed)

            val closeButton = Button(themed).apply {
                text = "Close"
                setOnClickListener { dialog.dismiss() }
            }
            val bar = LinearLayout(themed).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(closeButton, LinearLayout.LayoutParams(WRAP, WRAP))
                addView(titleView, LinearLayout.LayoutParams(0, WRAP, 1f))
                addView(rightButtonSlot, LinearLayout.LayoutParams(WRAP, WRAP))
            }
            val content = LinearLayout(themed).apply {
                orientation = LinearLayout.VERTICAL
                addView(bar, LinearLayout.LayoutParams(MATCH, WRAP))
                addView(webView, LinearLayout.LayoutParams(MATCH, 0, 1f))
            }

            dialog.setContentView(content)
            // Close button, back and close() all end in a dismiss, which fires this once.
            dialog.setOnDismissListener { onClosed() }
            dialog.show()
            // Set only after show. A newer modal takes this over while an older one may still be
            // open; the older one's onClosed then leaves it alone.
            instance = this

            webView.loadUrl(url)
            // The tab id is the open call's callbackId. The page load started above may still be
            // running when this resolves.
            call.resolve(JSObject().put("tabId", call.callbackId))
        }
    }

    private fun createWebView(activity: Activity): WebView {
        val browser = WebView(activity)
        browser.settings.javaScriptEnabled = true
        browser.settings.domStorageEnabled = true
        browser.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // url may be null here and is put as null.
                FendatorTabs.notifyListeners(openCall, FendatorTabs.Event.LOAD_STARTED, JSObject().put("url", url))
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                FendatorTabs.notifyListeners(openCall, FendatorTabs.Event.LOAD_FINISHED, JSObject().put("url", url))
            }

            // Called on API 23+ only.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                // Errors of subresources (images, scripts) are not reported.
                if (!request.isForMainFrame) return
                val data = JSObject()
                data.put("url", request.url.toString())
                data.put("description", error.description.toString())
                FendatorTabs.notifyListeners(openCall, FendatorTabs.Event.LOAD_ERROR, data)
            }
        }
        browser.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // A chooser left unanswered must still get a value, or the page cannot open another.
                fileUploadCallback?.onReceiveValue(null)
                // Only the newest chooser is kept; the previous one was answered with null just
                // above.
                fileUploadCallback = filePathCallback
                return try {
                    // The chosen file comes back to the activity under FILE_CHOOSER_REQUEST_CODE.
                    activity.startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST_CODE)
                    true
                } catch (e: ActivityNotFoundException) {
                    // Returning false means the callback must not be called.
                    fileUploadCallback = null
                    false
                }
            }
        }
        return browser
    }

    /**
     * Hands the chosen file, or null for none, to the page's pending file chooser.
     */
    fun onFileUploadSelected(uri: Uri?) {
        // Cleared before the callback runs, so a second result for the same chooser does nothing.
        val callback = fileUploadCallback ?: return
        fileUploadCallback = null
        // A uri gives an array of one; null gives a null array, which the page takes as cancelled.
        callback.onReceiveValue(uri?.let { arrayOf(it) })
    }

    fun setTitle(title: String) {
        // Called from the plugin's thread, so the view is changed on the main thread.
        FendatorTabs.getInstance().bridge.executeOnMainThread {
            titleView.text = title
        }
    }

    /**
     * Shows a text button when `title` is set, else an image button with the app drawable named by
     * `icon`. Must run on the main thread.
     */
    fun setRightButton(button: JSObject) {
        // The slot's context carries the dialog's light theme. This throws if openModal's block
        // has not run yet.
        val context = rightButtonSlot.context
        val title = button.getString("title")
        val view = if (title != null) {
            Button(context).apply { text = title }
        } else {
            ImageButton(context).apply {
                // A missing or unknown icon name gives id 0.
                setImageResource(context.getDrawableIdentifier(button.getString("icon") ?: ""))
            }
        }
        view.setOnClickListener {
            FendatorTabs.notifyListeners(openCall, FendatorTabs.Event.BUTTON_PRESSED, JSObject())
        }
        // Only one right button at a time; a later call replaces the earlier one.
        rightButtonSlot.removeAllViews()
        rightButtonSlot.addView(view, FrameLayout.LayoutParams(WRAP, WRAP))
    }

    fun close() {
        // Posted so it runs after the open block; dismissing a closed tab again does nothing.
        FendatorTabs.getInstance().bridge.executeOnMainThread {
            dialog.dismiss()
        }
    }

    /**
     * Runs from the dismiss listener, once per dialog. The web view is detached and destroyed, so
     * it must not be used after this.
     */
    private fun onClosed() {
        FendatorTabs.notifyListeners(openCall, FendatorTabs.Event.CLOSED, JSObject())
        fileUploadCallback = null
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
        // Cleared only if no newer modal has taken instance.
        if (instance === this) instance = null
    }
}
