package com.fendator.capacitor.util.bitmap

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

/**
 * Used for both formats; PNG is lossless and ignores it.
 */
private const val IMAGE_QUALITY = 100

/**
 * Saves the bitmap as a new image in the device's pictures and returns its MediaStore uri, or null
 * when it could not be saved. Bitmaps with transparency are saved as PNG, others as JPEG.
 */
fun Bitmap.saveImage(context: Context): Uri? {
    val isPng = hasAlpha()
    val extension = if (isPng) "png" else "jpg"
    val values = ContentValues().apply {
        // The name comes from the current time in ms, e.g. "IMG_1234.png".
        put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_${System.currentTimeMillis()}.$extension")
        put(MediaStore.Images.Media.MIME_TYPE, if (isPng) "image/png" else "image/jpeg")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // RELATIVE_PATH exists only from Q on; below that the provider picks the folder.
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
    }
    val resolver = context.contentResolver

    val uri = try {
        // Any exception from insert counts as a failed save.
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    } catch (e: Exception) {
        null
    } ?: return null

    val format = if (isPng) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
    val saved = try {
        // No stream, a false from compress, or a throw all count as not saved.
        resolver.openOutputStream(uri)?.use { compress(format, IMAGE_QUALITY, it) } ?: false
    } catch (e: Exception) {
        false
    }
    // The inserted entry would otherwise stay behind as an empty image.
    if (!saved) {
        resolver.delete(uri, null, null)
        return null
    }
    return uri
}
