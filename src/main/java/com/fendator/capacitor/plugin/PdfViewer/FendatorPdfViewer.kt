/*
 * Opens a PDF from an HTTPS link in a modal viewer. The URL is checked first, then the viewer
 * dialog with its spinner is shown on the main thread while a single background thread downloads
 * the bytes. The download result decides the outcome: an empty result closes the dialog and
 * resolves with completed false, and any bytes are loaded into the viewer and resolve with
 * completed true.
 */
package com.fendator.capacitor.plugin.PdfViewer

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.network.FileDownloader
import java.util.concurrent.Executors

@CapacitorPlugin(name = "FendatorPdfViewer")
class FendatorPdfViewer : Plugin() {

    @PluginMethod
    fun launch(call: PluginCall) {
        // A missing url rejects the call and returns, so nothing is shown or downloaded.
        val url = call.getString("url") ?: run {
            call.reject("Must provide a url to open")
            return
        }

        fun isPdfUrl(url: String): Boolean {
            val urlLower = url.lowercase()
            return urlLower.endsWith(".pdf") || urlLower.contains(".pdf?token=")
        }

        if (!isPdfUrl(url)) {
            call.reject("Must provide a valid pdf link")
            return
        }
        if (!url.startsWith("https://")) {
            call.reject("Cannot handle unsecure (http) urls")
            return
        }

        val pdfViewer = PdfViewer(bridge.activity)
        // AppCompat's dialog must be shown on the main thread; plugin methods run on the plugin
        // thread.
        bridge.executeOnMainThread {
            pdfViewer.open()
        }

        // The download runs off the plugin thread so that the call does not block while the bytes
        // arrive.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            FileDownloader.downloadFile(url) { result ->
                if (result.isEmpty()) {
                    bridge.executeOnMainThread {
                        pdfViewer.close()
                    }
                    call.resolve(
                        JSObject().put(
                            "completed",
                            false
                        )
                    )
                    return@downloadFile
                }
                // The call resolves as soon as the load is posted, before the PDF has rendered.
                bridge.executeOnMainThread {
                    pdfViewer.load(result)
                }
                call.resolve(
                    JSObject().put(
                        "completed",
                        true
                    )
                )
            }
        }
        // The one download ends the executor's thread once it has run.
        executor.shutdown()
    }
}
