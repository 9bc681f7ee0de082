/*
 * Holds the string keys for the gallery settings, such as start index, layout, colours, CSRF
 * token, items and download flag, so every place that puts or reads these extras uses one shared
 * name.
 */
package com.fendator.capacitor.plugin.ImageGallery

/**
 * Extra keys used by the image gallery.
 */
object Constant {
    const val EXTRA_DISPLAY_INDEX = "displayIndex"
    const val EXTRA_SHOW_GALLERY_VIEW = "showGalleryView"
    const val EXTRA_IMAGE_TITLE = "title"
    const val EXTRA_GALLERY_LAYOUT = "galleryLayout"
    const val EXTRA_ALLOW_GALLERY_LAYOUT_CHANGE = "allowGalleryLayoutChange"
    const val EXTRA_SHOW_BACK_BUTTON = "showBackButton"
    const val EXTRA_BACKGROUND_COLOR = "backgroundColor"
    const val EXTRA_TEXT_COLOR = "textColor"
    const val EXTRA_CSRF_TOKEN = "csrfToken"
    const val EXTRA_GALLERY_ITEMS = "galleryItems"
    const val EXTRA_DOWNLOAD_ENABLED = "downloadEnabled"
}
