package com.fendator.capacitor

import android.os.Parcel
import com.fendator.capacitor.plugin.ImageGallery.GalleryItem
import com.fendator.capacitor.plugin.ImageGallery.GalleryItemType
import com.fendator.capacitor.testing.Page
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GalleryRulesTest {
    @Test
    fun galleryItemFromJsonAndThroughParcel() {
        val video = GalleryItem(JSONObject("""{"url":"v.mp4","width":2,"height":3,"type":"video","title":"t",
            "thumbnailUrl":"t.png","isSecureMediaUrl":true}"""))
        assertEquals(listOf("t.png", true, true), listOf(video.photoUrl, video.isVideo, video.isSecureMediaUrl))
        val parcel = Parcel.obtain().apply { video.writeToParcel(this, 0); setDataPosition(0) }
        assertEquals(video, GalleryItem.createFromParcel(parcel))

        val plain = GalleryItem(JSONObject("""{"url":"a.png","width":2,"height":3,"type":"panorama"}"""))
        assertEquals(GalleryItemType.IMAGE, plain.type)
        assertEquals(listOf("a.png", "", false), listOf(plain.photoUrl, plain.title, plain.isSecureMediaUrl))
    }

    @Test
    fun emptyImagesOpenNothingAndLeaveTheCallOpen() {
        val page = Page.start()
        val id = page.post("FendatorImageGallery", "openGallery", """{"images":[],"showGalleryView":true}""")
        // Calls run one after another on the bridge's thread: once this one answers, the first has run.
        page.call("FendatorTracking", "initialize")
        Page.idle()
        assertTrue(page.answers(id).isEmpty())
        assertNull(shadowOf(page.activity).nextStartedActivity)
        assertNull(ShadowDialog.getLatestDialog())
    }
}
