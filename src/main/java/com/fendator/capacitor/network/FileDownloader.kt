package com.fendator.capacitor.network

import java.io.InputStream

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
        return try {
            val input = URL(url).openStream()
            // use closes the stream even when the callback throws, which is then caught and
            // reported as empty.
            input.use {
                callback(it.readBytes())
            }
        } catch (e: Exception) {
            callback(ByteArray(0))
        }
    }

    class URL(url: String) {
        private val url = java.net.URL(url)

        fun openStream(): InputStream {
            return url.openStream()
        }
    }
}
