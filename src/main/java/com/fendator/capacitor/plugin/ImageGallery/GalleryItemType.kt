/*
 * Maps wire strings to three media kinds; fromString needs an exact match and returns IMAGE for
 * anything else, null included.
 */
package com.fendator.capacitor.plugin.ImageGallery

enum class GalleryItemType(val value: String) {
    IMAGE("image"),
    GIF_IMAGE("gif"),
    VIDEO("video");

    companion object {
        fun fromString(type: String?): GalleryItemType {
            values().forEach {
                if (it.value == type)
                    return it
            }
            return IMAGE
        }
    }
}
