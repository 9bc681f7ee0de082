/*
 * Shows a PDF in a modal dialog. open must run first: it builds a FrameLayout holding a full-size
 * PDF view, hidden at the start, with a small indeterminate spinner centred above it, and hands
 * that layout to the dialog. load then renders the bytes, and the first render hides the spinner
 * and reveals the PDF. close only dismisses the dialog.
 */
package com.fendator.capacitor.plugin.PdfViewer

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.github.barteksc.pdfviewer.PDFView
import com.fendator.capacitor.util.view.ModalAlertDialog
import com.fendator.capacitor.util.view.hideWithAnimation

class PdfViewer(val hostActivity: Activity) {

    private val pdfView = PDFView(hostActivity, null)
    private val progressBar = ProgressBar(hostActivity, null, android.R.attr.progressBarStyleSmall)
    private val wrapperLayout = FrameLayout(hostActivity)
    private val modalAlertDialog = ModalAlertDialog()

    fun open() {
        // The view is added before its layoutParams are cast, because FrameLayout.addView assigns
        // default FrameLayout.LayoutParams and the cast would fail on a view that has none.
        wrapperLayout.addView(pdfView)
        pdfView.setBackgroundColor(Color.GRAY)
        pdfView.gravity = Gravity.CENTER
        // The view stays invisible until the first render, so the user sees the spinner instead of
        // an empty gray page.
        pdfView.visibility = View.INVISIBLE
        (pdfView.layoutParams as FrameLayout.LayoutParams).apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
            pdfView.layoutParams = this
        }


        wrapperLayout.addView(progressBar)
        progressBar.isIndeterminate = true
        progressBar.visibility = View.VISIBLE
        // These values are pixels: an 80 by 80 spinner with 40 on every side.
        FrameLayout.LayoutParams(
            PROGRESS_BAR_WIDTH,
            PROGRESS_BAR_HEIGHT
        ).apply {
            setMargins(
                PROGRESS_BAR_MARGIN,
                PROGRESS_BAR_MARGIN,
                PROGRESS_BAR_MARGIN,
                PROGRESS_BAR_MARGIN
            )
            gravity = Gravity.CENTER
            progressBar.layoutParams = this
        }


        // The dialog takes the wrapper as its content, and every view shown to the user lives
        // inside it.
        modalAlertDialog.open(wrapperLayout, hostActivity)
    }

    fun load(byteArray: ByteArray) {
        // Bytes are only loaded when the view has a parent, which open gives it; otherwise they
        // are dropped.
        if (pdfView.parent == null) {
            // already closed
            return
        }
        // PDF_VIEW_SPACING puts a gap of 5 between pages, and onRender swaps the spinner for the
        // document once rendering is done.
        pdfView.fromBytes(byteArray)
            .spacing(PDF_VIEW_SPACING)
            .onRender { _, _, _ ->
                progressBar.hideWithAnimation()
                pdfView.visibility = View.VISIBLE
            }
            .load()

    }

    /**
     * Only the dialog is dismissed; the views stay inside the wrapper.
     */
    fun close() {
        modalAlertDialog.close()
    }

    companion object {

        private const val PDF_VIEW_SPACING = 5

        private const val PROGRESS_BAR_WIDTH = 80
        private const val PROGRESS_BAR_HEIGHT = 80
        private const val PROGRESS_BAR_MARGIN = 40
    }
}
