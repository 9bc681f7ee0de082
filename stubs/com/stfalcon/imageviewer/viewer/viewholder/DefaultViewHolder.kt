// Stand-in for the stfalcon-imageviewer fork (com.stfalcon.imageviewer): the view holder of one viewer page and the
// loader that builds it around the page's ImageView.
package com.stfalcon.imageviewer.viewer.viewholder

import android.view.View
import android.widget.ImageView

/**
 * One page of the viewer; [itemView] is the view the page shows.
 */
abstract class DefaultViewHolder<T>(val itemView: View) {

    abstract fun bind(position: Int, item: T)

    /** Called with true when the page becomes the settled current page, false when it stops being it. */
    open fun setIsVisible(isVisible: Boolean) {}

    open fun onDialogClosed() {}
}

fun interface ViewHolderLoader<T> {
    fun loadViewHolder(imageView: ImageView): DefaultViewHolder<T>
}
