// Stand-in for android-pdf-viewer (com.github.barteksc.pdfviewer): told once the document's first page is shown.
package com.github.barteksc.pdfviewer.listener

fun interface OnRenderListener {
    fun onInitiallyRendered(nbPages: Int, pageWidth: Float, pageHeight: Float)
}
