// Stand-in for the stfalcon-imageviewer fork (com.stfalcon.imageviewer): a full-screen dialog that pages
// horizontally through the items, one page per item, with an overlay view above the pages.
package com.stfalcon.imageviewer

import android.app.Dialog
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DimenRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.stfalcon.imageviewer.listeners.OnDismissListener
import com.stfalcon.imageviewer.loader.ImageLoader
import com.stfalcon.imageviewer.viewer.viewholder.DefaultViewHolder
import com.stfalcon.imageviewer.viewer.viewholder.ViewHolderLoader

/**
 * Unlike the library's viewer, whose pages zoom with a pinch and which can be swiped away, pages
 * here are plain ImageViews with no zoom and no swipe-to-dismiss, so only back or close() ends it.
 */
class StfalconImageViewer<T> private constructor(private val builder: Builder<T>) {

    private val dialog = Dialog(
        builder.context,
        if (builder.hiddenStatusBar) {
            android.R.style.Theme_Black_NoTitleBar_Fullscreen
        } else {
            android.R.style.Theme_Black_NoTitleBar
        }
    )
    private val pager = RecyclerView(builder.context)
    private val layoutManager = LinearLayoutManager(builder.context, RecyclerView.HORIZONTAL, false)
    private val snapHelper = PagerSnapHelper()
    private val holders = mutableListOf<DefaultViewHolder<T>>()
    private val attachedPages = mutableSetOf<PageHolder>()
    private var currentPage = builder.startPosition.coerceIn(0, maxOf(0, builder.items.size - 1))

    init {
        pager.layoutManager = layoutManager
        pager.adapter = PageAdapter()
        snapHelper.attachToRecyclerView(pager)
        if (builder.imagesMargin > 0) {
            pager.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    if (parent.getChildAdapterPosition(view) > 0) outRect.left = builder.imagesMargin
                }
            })
        }
        pager.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) onPageSettled()
            }
        })
        layoutManager.scrollToPosition(currentPage)

        val root = FrameLayout(builder.context)
        root.addView(pager, MATCH_PARENT, MATCH_PARENT)
        builder.overlayView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            root.addView(it, MATCH_PARENT, MATCH_PARENT)
        }
        dialog.setContentView(root)
        // Back press cancels the dialog, so close() and back both end here.
        dialog.setOnDismissListener { _ ->
            holders.forEach { it.onDialogClosed() }
            builder.dismissListener?.onDismiss()
        }
    }

    fun currentPosition(): Int = currentPage

    fun close() {
        dialog.dismiss()
    }

    /** Only kept: the viewer opens and closes without a transition animation. */
    fun updateTransitionImage(imageView: ImageView?) {
    }

    private fun onPageSettled() {
        val snapView = snapHelper.findSnapView(layoutManager) ?: return
        val settledPage = layoutManager.getPosition(snapView)
        if (settledPage != currentPage) {
            currentPage = settledPage
            builder.imageChangeListener?.invoke(settledPage)
        }
        attachedPages.forEach { it.holder.setIsVisible(it.bindingAdapterPosition == currentPage) }
    }

    private fun toggleStatusBar() {
        val window = dialog.window ?: return
        val flag = WindowManager.LayoutParams.FLAG_FULLSCREEN
        if ((window.attributes.flags and flag) != 0) window.clearFlags(flag) else window.addFlags(flag)
    }

    private inner class PageHolder(
        val holder: DefaultViewHolder<T>,
        val imageView: ImageView,
    ) : RecyclerView.ViewHolder(holder.itemView)

    private inner class PageAdapter : RecyclerView.Adapter<PageHolder>() {

        override fun getItemCount(): Int = builder.items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
            val imageView = ImageView(parent.context)
            imageView.layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            val holder = builder.viewHolderLoader.loadViewHolder(imageView)
            holders += holder
            holder.itemView.layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            if (builder.statusBarToggledOnTap) {
                holder.itemView.setOnClickListener { toggleStatusBar() }
            }
            return PageHolder(holder, imageView)
        }

        override fun onBindViewHolder(page: PageHolder, position: Int) {
            val item = builder.items[position]
            page.holder.bind(position, item)
            builder.imageLoader.loadImage(page.imageView, item)
        }

        override fun onViewAttachedToWindow(page: PageHolder) {
            attachedPages += page
            page.holder.setIsVisible(page.bindingAdapterPosition == currentPage)
        }

        override fun onViewDetachedFromWindow(page: PageHolder) {
            attachedPages -= page
            page.holder.setIsVisible(false)
        }
    }

    class Builder<T>(
        internal val context: Context,
        internal val items: Array<T>,
        internal val imageLoader: ImageLoader<T>,
        internal val viewHolderLoader: ViewHolderLoader<T>,
    ) {
        internal var startPosition = 0
        internal var imagesMargin = 0
        internal var dismissListener: OnDismissListener? = null
        internal var imageChangeListener: ((Int) -> Unit)? = null
        internal var hiddenStatusBar = true
        internal var statusBarToggledOnTap = false
        internal var overlayView: View? = null

        fun withStartPosition(position: Int) = apply { startPosition = position }

        fun withImagesMargin(marginPixels: Int) = apply { imagesMargin = marginPixels }

        fun withImagesMargin(context: Context, @DimenRes dimen: Int) =
            withImagesMargin(context.resources.getDimensionPixelSize(dimen))

        fun withDismissListener(listener: OnDismissListener) = apply { dismissListener = listener }

        fun withImageChangeListener(listener: (Int) -> Unit) = apply { imageChangeListener = listener }

        fun withHiddenStatusBar(hidden: Boolean) = apply { hiddenStatusBar = hidden }

        fun withStatusBarVisibilityToggledOnTap(toggled: Boolean) = apply { statusBarToggledOnTap = toggled }

        fun withOverlayView(view: View?) = apply { overlayView = view }

        /** Only kept: the viewer opens without a transition animation. */
        fun withTransitionFrom(imageView: ImageView?) = this

        fun show(): StfalconImageViewer<T> = StfalconImageViewer(this).also { it.dialog.show() }
    }
}
