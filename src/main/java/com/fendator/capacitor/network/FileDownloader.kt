package com.fendator.capacitor.network

import java.net.URL

/**
 * Downloads the content behind a URL and passes it to a callback.
 * On any failure the callback receives an empty array.
 */
object FileDownloader {

    /**
     * The callback always runs exactly once, with the full body or, on any exception, an empty
     * array.
     */
    fun downloadFile(url: String, callback: (ByteArray) -> Unit) {
        callback(try {
            val input = URL(url).openStream()
            // use closes the stream also when reading fails; the callback runs outside the try.
            input.use {
                it.readBytes()
            }
        } catch (e: Exception) {
            ByteArray(0)
        })
    }
}
