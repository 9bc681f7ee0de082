/*
 * Describes one gallery entry. It is built from a JSON object or from a Parcel, and writeToParcel
 * writes fields in exactly the order the Parcel constructor reads them. The secure-media flag is
 * kept as an Int, 1 or 0, for parceling, and the derived properties expose it and the type as
 * booleans.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

data class GalleryItem(
    var url: String,
    val width: Int,
    val height: Int,
    val type: GalleryItemType,
    val title: String,
    val thumbnailUrl: String,
    val isSecureMediaUrlInt: Int
) : Parcelable {

    /**
     * Videos show their thumbnail, so a VIDEO item whose JSON lacks thumbnailUrl ends up with an
     * empty photoUrl.
     */
    val photoUrl = when (type) {
        GalleryItemType.VIDEO -> thumbnailUrl
        GalleryItemType.IMAGE, GalleryItemType.GIF_IMAGE -> url
    }

    val isVideo = type == GalleryItemType.VIDEO
    val isSecureMediaUrl = isSecureMediaUrlInt == 1


    /**
     * width, height and type are required and throw JSONException when absent; a missing url
     * becomes an empty string.
     */
    constructor(imageObject: JSONObject) : this(
        url = imageObject.optString("url"),
        width = imageObject.getInt("width"),
        height = imageObject.getInt("height"),
        type = GalleryItemType.fromString(imageObject.getString("type")),
        title = imageObject.optString("title", ""),
        thumbnailUrl = imageObject.optString("thumbnailUrl", ""),
        isSecureMediaUrlInt = if (imageObject.optBoolean("isSecureMediaUrl", false)) 1 else 0
    )

    constructor(source: Parcel) : this(
        source.readString() ?: "",
        source.readInt(),
        source.readInt(),
        GalleryItemType.fromString(source.readString()),
        source.readString() ?: "",
        source.readString() ?: "",
        source.readInt())

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(url)
        writeInt(width)
        writeInt(height)
        writeString(type.value)
        writeString(title)
        writeString(thumbnailUrl)
        writeInt(isSecureMediaUrlInt)
    }

    companion object CREATOR : Parcelable.Creator<GalleryItem> {
        override fun createFromParcel(parcel: Parcel): GalleryItem {
            return GalleryItem(parcel)
        }

        override fun newArray(size: Int): Array<GalleryItem?> {
            return arrayOfNulls(size)
        }
    }
}
