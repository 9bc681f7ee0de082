package com.fendator.capacitor.testing

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps every script the app evaluates in a web view, so that each answer and event that reaches
 * the page can be read, not only the last one.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        // Null scripts are not recorded. The list is copy-on-write, so readers never see a change
        // made while they iterate.
        script?.let { evaluated += it }
    }

    companion object {
        val evaluated = CopyOnWriteArrayList<String>()
    }
}
