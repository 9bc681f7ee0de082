/*
 * Builds a full-screen overlay for a gallery image: a translucent top bar holding a close button
 * and, optionally, a download button, plus a title strip pinned to the bottom. The init block runs
 * the setup steps in order, so the bar exists before buttons are added into it. Button clicks are
 * forwarded through the onBackPressed and onDownloadPressed callbacks, and the host calls
 * notifyDownloadFinished to return the download button to its idle state. Pixel sizes come from
 * fixed values multiplied by the screen density, with fallbacks when FendatorUtils reports no
 * density or status bar height.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.constraintlayout.widget.ConstraintSet.TOP
import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.Utils.FendatorUtils
import kotlin.math.roundToInt

/**
 * Whether the download button exists is fixed at construction; no method adds it later.
 */
internal class ImageOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    showDownloadButton: Boolean
) : ConstraintLayout(context, attrs, defStyleAttr) {

    companion object {
        private val RES_BACK_BUTTON = R.drawable.close_white_24
        private val RES_DOWNLOAD_BUTTON = R.drawable.download_icon
        private const val DOWNLOAD_START_TINT = Color.DKGRAY
        private const val DOWNLOAD_END_TINT = Color.WHITE

        // layout
        private const val DEFAULT_STATUS_BAR_HEIGHT = 24
        /**
         * Height of the bar below the status bar, in density-independent units; it is multiplied
         * by screenDensity before use.
         */
        private const val DEFAULT_OVERLAY_HEIGHT = 46
        private const val CONTAINER_BACKGROUND_COL = Color.TRANSPARENT
        private const val DEFAULT_SCREEN_DENSITY = 3.5f
        private const val HOR_PADDING = 50
        private const val VER_PADDING = 0

        // title
        private const val BACKGROUND_COL = 0x66000000
        private const val IMAGE_TITLE_TINT = Color.WHITE
        private const val IMAGE_TITLE_PADDING_TOP = 3
        private const val IMAGE_TITLE_PADDING_HOR = 15
        private const val IMAGE_TITLE_PADDING_BOTTOM = 60
    }

    private var isDownloading = false
    /**
     * Read once at construction, so later density changes in FendatorUtils do not resize an
     * existing overlay.
     */
    private val screenDensity = FendatorUtils.screenDensity ?: DEFAULT_SCREEN_DENSITY
    private lateinit var downloadButton: ImageButton


    //ui elements
    private val contentView = ConstraintLayout(context)
    private val tvImageTitle = TextView(context)


    init {
        configureLayout()
        configureContentView()
        addBackButton()
        if (showDownloadButton) {
            addDownloadButton()
        }
    }

    // PUBLIC API

    var onBackPressed: () -> Unit = {}
    var onDownloadPressed: () -> Unit = {}
    /**
     * Call only on an overlay built with showDownloadButton true; otherwise downloadButton is
     * never assigned and this access throws. It restores the white tint and lets the next click
     * start a download again.
     */
    fun notifyDownloadFinished() {
        downloadButton.setColorFilter(DOWNLOAD_END_TINT)
        isDownloading = false
    }

    // PRIVATE

    private fun configureLayout() {
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
    }

    private fun configureContentView() {
        val statusBarHeight = FendatorUtils.statusBarHeight ?: DEFAULT_STATUS_BAR_HEIGHT
        // With the fallbacks, 24 × 3.5 gives 84 px here and 46 × 3.5 gives 161 px below, so the
        // bar is 245 px tall.
        val statusBarHeightPx = (statusBarHeight * screenDensity).roundToInt()
        val contentHeightPx = (DEFAULT_OVERLAY_HEIGHT * screenDensity).roundToInt()
        val layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT, statusBarHeightPx + contentHeightPx
        )
        contentView.id = generateViewId()
        contentView.layoutParams = layoutParams
        // Top padding equal to the status bar height keeps the buttons below it while the
        // background still fills it.
        contentView.setPadding(HOR_PADDING, statusBarHeightPx, HOR_PADDING, VER_PADDING)
        contentView.setBackgroundColor(BACKGROUND_COL)
        addView(contentView)

        // TITLE
        tvImageTitle.apply {
            id = R.id.image_overlay_tv_image_title
            setTextColor(IMAGE_TITLE_TINT)
            setBackgroundColor(BACKGROUND_COL)
            setPadding(
                IMAGE_TITLE_PADDING_HOR,
                IMAGE_TITLE_PADDING_TOP,
                IMAGE_TITLE_PADDING_HOR,
                IMAGE_TITLE_PADDING_BOTTOM
            )
            textAlignment = TEXT_ALIGNMENT_CENTER
            this.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            // The title is a child of the overlay itself, not of the top bar, so it can be
            // anchored to the overlay's bottom edge.
            addView(this@apply)
        }

        ConstraintSet().apply {
            // Cloning copies the current children's constraints first, so applying the set keeps
            // them and only adds the title's connections.
            clone(this@ImageOverlayView)
            connect(tvImageTitle.id, START, PARENT_ID, START)
            connect(tvImageTitle.id, END, PARENT_ID, END)
            connect(tvImageTitle.id, BOTTOM, PARENT_ID, BOTTOM)
            applyTo(this@ImageOverlayView)
        }
    }

    fun setTitle(text: String) {
        tvImageTitle.text = text
        // Whitespace-only text also hides the strip, so "  " gives GONE rather than an empty
        // padded band.
        tvImageTitle.visibility = if (text.trim().isEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }


    private fun addBackButton() {
        val imageButton = ImageButton(context).apply {
            id = generateViewId()
            setImageResource(RES_BACK_BUTTON)
            setBackgroundColor(Color.TRANSPARENT)
            // The property is read at click time, so a handler assigned after construction is
            // still used.
            setOnClickListener { onBackPressed() }
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        }
        contentView.addView(imageButton)

        ConstraintSet().apply {
            clone(this@ImageOverlayView)
            connect(imageButton.id, START, PARENT_ID, START)
            connect(imageButton.id, TOP, PARENT_ID, TOP)
            applyTo(this@ImageOverlayView)
        }
    }

    private fun addDownloadButton() {
        downloadButton = ImageButton(context).apply {
            id = generateViewId()
            setImageResource(RES_DOWNLOAD_BUTTON)
            setColorFilter(DOWNLOAD_END_TINT)
            setBackgroundColor(Color.TRANSPARENT)
            setOnClickListener {
                // While a download is running, further clicks are ignored until
                // notifyDownloadFinished clears the flag.
                if (isDownloading) return@setOnClickListener
                // The darker tint marks the busy state; notifyDownloadFinished sets it back to
                // white.
                setColorFilter(DOWNLOAD_START_TINT)
                isDownloading = true
                onDownloadPressed()
            }
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        }
        contentView.addView(downloadButton)

        ConstraintSet().apply {
            // The constraints are built and applied on the top bar, so PARENT_ID here is the bar
            // and the button sits at its end edge.
            clone(contentView)
            connect(downloadButton.id, END, PARENT_ID, END)
            connect(downloadButton.id, TOP, PARENT_ID, TOP)
            applyTo(contentView)
        }
    }
}
