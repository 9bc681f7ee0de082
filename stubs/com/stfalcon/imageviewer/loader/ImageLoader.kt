// Stand-in for the stfalcon-imageviewer fork (com.stfalcon.imageviewer): loads an item's image into a page's ImageView.
package com.stfalcon.imageviewer.loader

import android.widget.ImageView

fun interface ImageLoader<T> {
    fun loadImage(imageView: ImageView, image: T)
}
