/*
 * Checks GalleryItem, the openGallery call and ImageGalleryAdapter in isolation. It covers parsing
 * from JSON and a Parcel round trip, and rejecting empty or badly coloured options before anything
 * is shown. It also checks opening with an index past the end, and a recycled card not keeping an
 * earlier item's height.
 */
package com.fendator.capacitor

import android.app.Activity
import android.os.Parcel
import android.view.ViewGroup
import android.widget.FrameLayout
import com.fendator.capacitor.plugin.ImageGallery.GalleryItem
import com.fendator.capacitor.plugin.ImageGallery.GalleryItemType
import com.fendator.capacitor.plugin.ImageGallery.ImageGalleryAdapter
import com.fendator.capacitor.testing.Page
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GalleryRulesTest {
    @Test
    fun galleryItemFromJsonAndThroughParcel() {
        val video = GalleryItem(JSONObject("""{"url":"v.mp4","width":2,"height":3,"type":"video","title":"t",
            "thumbnailUrl":"t.png","isSecureMediaUrl":true}"""))
        // For a video, photoUrl comes from thumbnailUrl rather than url; the item must also
        // compare equal after being written to a Parcel and read back from position 0.
        assertEquals(listOf("t.png", true, true), listOf(video.photoUrl, video.isVideo, video.isSecureMediaUrl))
        val parcel = Parcel.obtain().apply { video.writeToParcel(this, 0); setDataPosition(0) }
        assertEquals(video, GalleryItem.createFromParcel(parcel))

        // An unknown type such as panorama falls back to IMAGE; a missing title reads as "" and a
        // missing isSecureMediaUrl as false.
        val plain = GalleryItem(JSONObject("""{"url":"a.png","width":2,"height":3,"type":"panorama"}"""))
        assertEquals(GalleryItemType.IMAGE, plain.type)
        assertEquals(listOf("a.png", "", false), listOf(plain.photoUrl, plain.title, plain.isSecureMediaUrl))
    }

    @Test
    fun emptyImagesAndBadColoursAreRejectedAndAnIndexPastTheEndOpensTheLast() {
        val page = Page.start()
        fun open(options: String) = page.call("FendatorImageGallery", "openGallery", options)
        assertEquals("No images to show", open("""{"images":[],"showGalleryView":true}""").error())
        val one = """[{"url":"http://127.0.0.1:9/a.png","width":4,"height":4,"type":"image","title":"A"}]"""
        // After both rejects, no activity may have started and no dialog been shown.
        val badColour = open("""{"images":$one,"showGalleryView":true,"textColor":"#FFF"}""").error()
        assertTrue(badColour, badColour.startsWith("Invalid colour"))
        assertNull(shadowOf(page.activity).nextStartedActivity)
        assertNull(ShadowDialog.getLatestDialog())

        // With one image, index 3 is past the end; the call still succeeds and the viewer dialog
        // shows once the looper is idle.
        assertTrue(open("""{"images":$one,"displayIndex":3}""").getBoolean("success"))
        Page.idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun recycledCardWithoutSizeDropsThePreviousItemsHeight() {
        // The second item comes without a size.
        val items = listOf(4 to 8, 0 to 0).map { (width, height) ->
            GalleryItem(JSONObject("""{"url":"http://127.0.0.1:9/a.png","width":$width,"height":$height,"type":"image"}"""))
        }
        val adapter = ImageGalleryAdapter(items.toTypedArray())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val holder = adapter.onCreateViewHolder(FrameLayout(activity), 0)
        activity.setContentView(holder.itemView)
        val image = holder.binding.ivBigImage
        // A bind measures the card's width once it is laid out; the next sizes the image by it.
        Page.await { adapter.onBindViewHolder(holder, 0); image.layoutParams.height > 0 }

        // Item 1 has a size of 0 by 0; bound into the same holder, it must reset the height to
        // WRAP_CONTENT.
        adapter.onBindViewHolder(holder, 1)
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, image.layoutParams.height)
    }
}
