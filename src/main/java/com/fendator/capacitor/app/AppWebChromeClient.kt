/*
 * Shows a web page's fullscreen custom view by adding it over the activity's decor view and
 * switching the system bars to immersive fullscreen. The saved UI flags are restored when the view
 * is hidden. Three fields hold the current view, its callback and the saved flags.
 * onHideCustomView clears them, so at most one custom view is attached at a time.
 */
package com.fendator.capacitor.app

import android.view.View
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebChromeClient

class AppWebChromeClient(val bridge: Bridge) : BridgeWebChromeClient(bridge) {
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Holds the decor view's flags from just before fullscreen was entered, and onHideCustomView
     * restores them.
     */
    private var originalSystemUiVisibility = 0

    override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback) {
        val activity = bridge.activity
        val decor = activity.window.decorView

        // A second custom view, or one that is not a FrameLayout, is refused and told so at once;
        // a current one is hidden instead of being stacked.
        if (customView != null || (view !is FrameLayout)) {
            callback.onCustomViewHidden()
            if (customView != null) onHideCustomView()
            return
        }

        customView = view
        customViewCallback = callback
        originalSystemUiVisibility = decor.systemUiVisibility

        (decor as? FrameLayout)?.addView(
            customView,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )
        decor.systemUiVisibility =
            decor.systemUiVisibility or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    }

    override fun onHideCustomView() {
        val decor = bridge.activity.window.decorView
        // When the decor view is not a FrameLayout, nothing was added, so nothing is removed and
        // the callback is not invoked. The view reference is still cleared.
        if (decor is FrameLayout) {
            decor.removeView(customView)
            decor.systemUiVisibility = originalSystemUiVisibility
            // The callback is cleared after use, so a repeated hide does not notify the page
            // twice.
            customViewCallback?.onCustomViewHidden()
            customViewCallback = null
            bridge.webView.clearFocus()
        }
        customView = null
    }
}
