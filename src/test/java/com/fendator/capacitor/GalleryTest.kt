/*
 * Runs the image gallery plugin end to end under Robolectric against a local MockWebServer. It
 * covers the viewer dialog, downloads, video pages, the gallery activity and its layout switch,
 * preloading, and the secure-media token flow. Each test serves responses by request path, calls
 * FendatorImageGallery through Page, then finds views in the latest dialog's tree and waits on
 * them with Page.await.
 */
package com.fendator.capacitor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.fendator.capacitor.plugin.ImageGallery.GalleryMediaController
import com.fendator.capacitor.plugin.ImageGallery.ImageGalleryActivity
import com.fendator.capacitor.testing.Page
import com.fendator.capacitor.testing.tree
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own server, which stop shuts
     * down afterwards.
     */
    private val server = MockWebServer()

    @After fun stop() = server.shutdown()

    /**
     * A fresh 4 by 4 PNG, matching the width and height of 4 that every item declares.
     */
    private fun png() = Buffer().write(ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray())

    /**
     * The dispatcher is set before start, so every request, the first included, goes through
     * answer; port 0 lets the system pick a free port.
     */
    private fun serve(port: Int = 0, answer: (String) -> MockResponse) = server.apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request.path!!)
        }
        start(port)
    }

    /**
     * Paths containing bad get a 404 with a valid PNG body, so a failure comes from the status
     * alone.
     */
    private fun serveImages() = serve { MockResponse().setResponseCode(if ("bad" in it) 404 else 200).setBody(png()) }

    private fun item(path: String, more: String = "") =
        """{"url":"${server.url(path)}","width":4,"height":4,"type":"image","title":"$path"$more}"""

    private fun open(page: Page, options: String, vararg items: String) = assertTrue(
        page.call("FendatorImageGallery", "openGallery", """{"images":[${items.joinToString()}]$options}""")
            .getBoolean("success")
    )

    private fun viewer() = ShadowDialog.getLatestDialog().window!!.decorView.tree()

    /** Acting for the device's display: Robolectric draws no frames, and Coil's crossfade ends on a drawn one. */
    private fun awaitDrawn(root: View = ShadowDialog.getLatestDialog().window!!.decorView, condition: () -> Boolean) =
        Page.await {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // Each round idles the looper one second, then draws the root into a bitmap of its
            // size to run a draw pass.
            root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
            condition()
        }

    private fun awaitToast(): String {
        Page.await { ShadowToast.getTextOfLatestToast() != null }
        // Resets the toast record, so the next awaitToast waits for a new toast instead of
        // returning this one.
        return ShadowToast.getTextOfLatestToast().also { ShadowToast.reset() }
    }

    @Test
    fun viewerOpensAtIndexPagesDownloadsAndRestoresOrientation() {
        serveImages()
        val page = Page.start()
        val orientation = page.activity.requestedOrientation
        // displayIndex 1 opens on /bad.png, whose request gets a 404, so the first download has no
        // image to save and reports failure.
        open(page, ""","displayIndex":1,"downloadEnabled":true""", item("/a.png"), item("/bad.png"))
        val views = viewer()
        val title = views.first { it.id == R.id.image_overlay_tv_image_title } as TextView
        val (close, download) = views.filterIsInstance<ImageButton>()
        assertEquals("/bad.png", title.text)
        download.performClick()
        assertEquals(page.activity.getString(R.string.imageDownloadFailure), awaitToast())

        val pager = views.filterIsInstance<RecyclerView>()[0]
        pager.smoothScrollToPosition(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("/a.png", title.text)
        val shown = pager.findViewHolderForAdapterPosition(0)!!.itemView.tree()
        awaitDrawn { shown.filterIsInstance<ProgressBar>()[0].visibility == View.GONE }
        assertEquals(View.VISIBLE, shown.filterIsInstance<ImageView>()[0].visibility)
        val saved = ByteArrayOutputStream()
        // The device's MediaStore: Robolectric gives inserted rows an id but has no file behind them.
        shadowOf(page.activity.contentResolver)
            .registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), saved)
        // The second download runs on the loaded page; decoding the written bytes shows an image
        // was actually saved, not only that the toast appeared.
        download.performClick()
        assertEquals(page.activity.getString(R.string.imageDownloadSuccess), awaitToast())
        assertNotNull(BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size()))

        close.performClick()
        Page.idle()
        // Closing the viewer must restore the orientation the activity had before the gallery
        // opened.
        assertEquals(orientation, page.activity.requestedOrientation)
    }

    @Test
    fun videoPageGetsItsControllerOncePrepared() {
        serveImages()
        val page = Page.start()
        open(page, "", item("/v.mp4", ""","type":"video","thumbnailUrl":"${server.url("/t.png")}""""))
        val video = viewer().filterIsInstance<VideoView>()[0]
        assertEquals(server.url("/v.mp4").toString(), shadowOf(video).videoPath)
        // Acting for the device: Robolectric's VideoView records the path but opens no player.
        val player = MediaPlayer().also { ReflectionHelpers.setField(video, "mMediaPlayer", it) }
        // Firing the prepared listener by hand must add a GalleryMediaController beside the video.
        shadowOf(video).onPreparedListener.onPrepared(player)
        assertTrue((video.parent as View).tree().any { it is GalleryMediaController })
    }

    @Test
    fun galleryActivityShowsLayoutSwitchesItAndOpensTappedCard() {
        serveImages()
        val page = Page.start()
        val events = page.listen("FendatorTracking", "trackActivity")
        open(page, ""","showGalleryView":true,"title":"Trip","galleryLayout":"grid"""", item("/a.png"), item("/b.png"))
        val intent = shadowOf(page.activity).nextStartedActivity
        // The plugin only starts ImageGalleryActivity, so the test builds it from the recorded
        // intent.
        val activity = Robolectric.buildActivity(ImageGalleryActivity::class.java, intent).setup().get()
        assertEquals("Trip", activity.supportActionBar!!.title)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerview)
        assertTrue(list.layoutManager is StaggeredGridLayoutManager)
        val card = list.findViewHolderForAdapterPosition(0)!!.itemView
        // A card's progress bar turns INVISIBLE once its image has loaded.
        awaitDrawn(activity.window.decorView) { card.findViewById<View>(R.id.progressBar).visibility == View.INVISIBLE }
        assertEquals(View.GONE, card.findViewById<View>(R.id.tvErrorLoading).visibility)
        val menu = activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu
        assertNotNull(menu.findItem(R.id.action_grid).icon)

        menu.performIdentifierAction(R.id.action_grid, 0)
        assertTrue(list.layoutManager is LinearLayoutManager)
        val event = page.awaitAnswer(events).getJSONObject("data")
        assertEquals("native_gallery_switch_view_to_list", event.getString("activity"))

        Page.idle()
        // Tapping the second card opens the viewer at position 1.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        Page.idle()
        val pager = viewer().filterIsInstance<RecyclerView>()[0]
        assertEquals(1, (pager.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
    }

    @Test
    fun preloadRequestsEachImage() {
        serveImages()
        val page = Page.start()
        val paths = (1..4).map { "/$it.png" }
        val answer = page.call("FendatorImageGallery", "preloadImages", """{"images":[${paths.joinToString { item(it) }}]}""")
        assertTrue(answer.getBoolean("success"))
        // Preloading shows nothing, so the request count is the only sign of it; arrival order is
        // not fixed, so paths are compared as sets.
        Page.await { server.requestCount == 4 }
        assertEquals(paths.toSet(), paths.map { server.takeRequest().path }.toSet())
    }

    /** Opens a secure item on the backend of capacitor.config.json; images load only with token "new". */
    private fun openSecure(path: String, imageLoads: Boolean): List<RecordedRequest> {
        // The mediatoken endpoint always issues token new; with imageLoads false, every image
        // request gets a 401.
        serve(8089) {
            when {
                it == "/auth/mediatoken" -> MockResponse().setBody("""{"token":"new","lifetime":60}""")
                imageLoads && it.endsWith("token=new") -> MockResponse().setBody(png())
                else -> MockResponse().setResponseCode(401)
            }
        }
        val page = Page.start()
        // The old media token and the session id are given as cookies, set after start and before
        // the item opens.
        CookieManager.getInstance().setCookie("http://localhost:8089/", "sb_media_token_f=old==")
        CookieManager.getInstance().setCookie("http://localhost:8089/", "sid_f=s1")
        open(page, ""","csrfToken":"c1"""", item(path, ""","isSecureMediaUrl":true"""))
        val progress = viewer().filterIsInstance<ProgressBar>()[0]
        // The progress bar goes away after success and after a final failure alike.
        awaitDrawn { progress.visibility == View.GONE }
        return (1..server.requestCount).map { server.takeRequest() }
    }

    @Test
    fun expiredSecureTokenIsRenewedOnceAndImageLoads() {
        val requests = openSecure("/s.png", imageLoads = true)
        // The old token gets a 401, one POST renews it, and the retry with the new token loads, so
        // the error text stays hidden.
        assertEquals(listOf("/s.png?token=old==", "/auth/mediatoken", "/s.png?token=new"), requests.map { it.path })
        assertEquals(View.INVISIBLE, viewer().filterIsInstance<TextView>()[0].visibility)
        val tokenRequest = requests[1]
        assertEquals("POST", tokenRequest.method)
        // The token request carries the csrfToken option and only the session cookie; the old
        // media token cookie is left out.
        assertEquals(listOf("c1", "fendator", "sid_f=s1"), listOf("X-Csrf-Token", "Fendator-App", "Cookie").map { tokenRequest.getHeader(it) })
    }

    @Test
    fun interceptorGivesUpAfterRetriesAndTokenIsNotAddedTwice() {
        val requests = openSecure("/s.png?token=old==", imageLoads = false)
        // The path's existing token is replaced, not appended; after one renewal the new token is
        // tried three times before the error text shows.
        assertEquals(listOf("/s.png?token=old==", "/auth/mediatoken") + List(3) { "/s.png?token=new" }, requests.map { it.path })
        assertEquals(View.VISIBLE, viewer().filterIsInstance<TextView>()[0].visibility)
    }
}
