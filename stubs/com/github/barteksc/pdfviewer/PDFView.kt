// Stand-in for android-pdf-viewer's PDFView (com.github.barteksc.pdfviewer): reads the page count and the first page's
// size from the PDF bytes and shows a plain white page of that shape; it does not draw the page's content.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.github.barteksc.pdfviewer.listener.OnRenderListener
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.zip.InflaterInputStream
import kotlin.math.abs

class PDFView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
    }

    fun fromBytes(bytes: ByteArray): Configurator = Configurator(bytes)

    inner class Configurator internal constructor(private val bytes: ByteArray) {
        private var spacing = 0
        private var renderListener: OnRenderListener? = null

        fun spacing(spacing: Int): Configurator = apply { this.spacing = spacing }

        fun onRender(listener: OnRenderListener): Configurator = apply { renderListener = listener }

        /** Reads the bytes off the main thread; bytes that are no PDF, or have no page, render nothing. */
        fun load() {
            Thread {
                val info = readDocument(bytes) ?: return@Thread
                Handler(Looper.getMainLooper()).post { show(info, spacing, renderListener) }
            }.start()
        }
    }

    private fun show(info: DocumentInfo, spacing: Int, listener: OnRenderListener?) {
        removeAllViews()
        val page = PagePlaceholder(context, info.pageWidth / info.pageHeight)
        page.setBackgroundColor(Color.WHITE)
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // Spacing is applied in pixels as a margin on every side; the library takes it in dp
        // between pages.
        params.setMargins(spacing, spacing, spacing, spacing)
        addView(page, params)
        listener?.onInitiallyRendered(info.pageCount, info.pageWidth, info.pageHeight)
    }

    private class DocumentInfo(val pageCount: Int, val pageWidth: Float, val pageHeight: Float)

    /** A blank page as large as fits the space given, keeping the page's width to height ratio. */
    private class PagePlaceholder(context: Context, private val ratio: Float) : View(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            var width = MeasureSpec.getSize(widthMeasureSpec)
            var height = (width / ratio).toInt()
            val maxHeight = MeasureSpec.getSize(heightMeasureSpec)
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && height > maxHeight) {
                height = maxHeight
                width = (height * ratio).toInt()
            }
            setMeasuredDimension(width, height)
        }
    }

    private companion object {
        /** A page object, not the /Pages tree nodes. */
        val PAGE = Regex("""/Type\s*/Page(?![A-Za-z])""")
        const val NUMBER = """([-+]?(?:\d+\.?\d*|\.\d+))"""
        val MEDIA_BOX = Regex("""/MediaBox\s*\[\s*$NUMBER\s+$NUMBER\s+$NUMBER\s+$NUMBER\s*]""")
        val STREAM_START = Regex("""\bstream\r?\n""")

        fun readDocument(bytes: ByteArray): DocumentInfo? {
            // ISO-8859-1 maps every byte to one char, so text offsets are byte offsets.
            val raw = String(bytes, Charsets.ISO_8859_1)
            // The library reports such failures to an onError listener; this stub offers none and
            // drops them silently.
            if (!raw.startsWith("%PDF")) return null
            val text = raw + objectStreams(bytes, raw).joinToString("\n")
            val pageCount = PAGE.findAll(text).count()
            val box = MEDIA_BOX.find(text) ?: return null
            if (pageCount == 0) return null
            val (x0, y0, x1, y1) = box.groupValues.drop(1).map { it.toFloat() }
            val width = abs(x1 - x0)
            val height = abs(y1 - y0)
            if (width == 0f || height == 0f) return null
            return DocumentInfo(pageCount, width, height)
        }

        /** Since PDF 1.5 page objects may sit in compressed object streams; these are inflated to be read too. */
        fun objectStreams(bytes: ByteArray, raw: String): Sequence<String> =
            STREAM_START.findAll(raw).mapNotNull { match ->
                val dictionary = raw.substring(maxOf(0, raw.lastIndexOf("obj", match.range.first)), match.range.first)
                val start = match.range.last + 1
                val end = raw.indexOf("endstream", start)
                if (!dictionary.contains("/ObjStm") || end < 0) return@mapNotNull null
                try {
                    val stream = InflaterInputStream(ByteArrayInputStream(bytes, start, end - start))
                    String(stream.readBytes(), Charsets.ISO_8859_1)
                } catch (e: IOException) {
                    null
                }
            }
    }
}
