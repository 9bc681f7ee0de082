package com.fendator.capacitor.plugin.Video

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object RealPathUtil {
  /**
   * A content uri gives the data column its provider reports; any other uri, or a content uri
   * without that column or row, gives the uri's own path ("" if it has none).
   */
  fun getRealPath(context: Context, uri: Uri): String {
    if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
      queryDataColumn(context, uri)?.let { return it }
    }
    // Non-content uris never reach the provider.
    return uri.path ?: ""
  }

  /**
   * Reads only the first row. Gives null when the query throws IllegalArgumentException, returns
   * no cursor, lacks the column or has no rows.
   */
  private fun queryDataColumn(context: Context, uri: Uri): String? {
    val projection = arrayOf(MediaStore.MediaColumns.DATA)
    // Providers that do not know the column may throw instead of leaving it out.
    val cursor = try {
      context.contentResolver.query(uri, projection, null, null, null)
    } catch (e: IllegalArgumentException) {
      null
    } ?: return null
    // use closes the cursor on every path, including the null returns.
    return cursor.use {
      val index = it.getColumnIndex(MediaStore.MediaColumns.DATA)
      if (index != -1 && it.moveToFirst()) it.getString(index) else null
    }
  }
}
