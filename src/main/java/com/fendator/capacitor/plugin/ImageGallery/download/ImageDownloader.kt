/*
 * Loads an image from a URL with Coil and passes the result to a callback as a Bitmap, or null on
 * error. Each call builds one request whose target forwards the outcome; loading is queued, so the
 * callback runs later, not during download.
 */
package com.fendator.capacitor.plugin.ImageGallery.download

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import coil.ImageLoader
import coil.request.ImageRequest
import coil.target.Target

class ImageDownloader(val context: Context) {

    /**
     * One loader per downloader, shared by every download call.
     */
    private val loader = ImageLoader(context)

    fun download(url: String, onDownloadFinished: (Bitmap?) -> Unit) {
        val request = ImageRequest.Builder(context)
            .data(url)
            .target(object : Target {
                override fun onStart(placeholder: Drawable?) {}

                override fun onSuccess(result: Drawable) {
                    onDownloadFinished((result as BitmapDrawable).bitmap)
                }

                override fun onError(error: Drawable?) {
                    onDownloadFinished(null)
                }
            })
            .build()

        loader.enqueue(request)
    }
}
