/*
 * Drives the FendatorVideo plugin's requestVideo through its chooser dialog and the activities it
 * starts. The choose helper posts the call, waits for the dialog and taps a row, where 0 is
 * Record, 1 Pick and 2 Cancel. The tests then answer the permission prompt, feed activity results
 * back with receiveResult and read the plugin's answer by its callback id. The pick test also runs
 * VideoPlayerActivity as the preview and relays its result code, so each pass must answer the
 * picker before it reads the preview intent.
 */
package com.fendator.capacitor

import android.app.Activity.RESULT_OK
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import com.fendator.capacitor.plugin.Video.VideoPlayerActivity
import com.fendator.capacitor.testing.Page
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class VideoTest {
    /** Calls requestVideo and taps choice [which]. */
    private fun Page.choose(which: Int, options: String = "{}"): String {
        val id = post("FendatorVideo", "requestVideo", options)
        Page.await { ShadowDialog.getLatestDialog()?.isShowing == true }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Only the pick test checks the row labels, after passing Pick as promptLabelVideo.
        if (which == 1) assertEquals(listOf("Record", "Pick", "Cancel"), (0..2).map { list.adapter.getItem(it) })
        list.performItemClick(null, which, 0)
        return id
    }

    @Test
    fun pickedVideoIsPreviewedReopenedOrResolved() {
        val page = Page.start()
        val id = page.choose(1, """{"promptLabelVideo":"Pick"}""")
        page.answerPermission(true)
        val video = Uri.parse("content://vid.test/7")
        // The DATA path given for vid.test is the path the answer is expected to report at the
        // end.
        provide("vid.test", arrayOf(MediaStore.MediaColumns.DATA), "/sd/a.mp4")
        // Two passes: close must bring the picker back, since the second pass answers
        // page.started() again, and check then resolves the call.
        for (button in listOf(R.drawable.ic_baseline_close, R.drawable.ic_baseline_check)) {
            shadowOf(page.activity).receiveResult(page.started(), RESULT_OK, Intent().setData(video))
            val preview = page.started()
            val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, preview).setup().get()
            assertEquals(video.toString(), shadowOf(player.findViewById<VideoView>(R.id.vdVw)).videoURIString)
            // The controller's buttons are told apart by the drawable resource they were made
            // from.
            ReflectionHelpers.getField<ViewGroup>(player, "mediaController").children
                .first { it is ImageButton && shadowOf(it.drawable).createdFromResId == button }.performClick()
            // The player's own result code is relayed, with no data.
            shadowOf(page.activity).receiveResult(preview, shadowOf(player).resultCode, null)
        }
        val data = page.awaitAnswer(id).getJSONObject("data")
        // webPath is the bridge's local url, then _capacitor_file_, then the file path.
        assertEquals(listOf("/sd/a.mp4", "${page.bridge.localUrl}/_capacitor_file_/sd/a.mp4"), listOf(data["path"], data["webPath"]))
    }

    @Test
    fun cancelRejectsAndRecordResolves() {
        val page = Page.start()
        val camera = ComponentName("c.test", "c.test.R")
        shadowOf(page.activity.packageManager).apply {
            addActivityIfNotPresent(camera)
            // A camera activity for ACTION_VIDEO_CAPTURE in the default category lets the Record
            // choice resolve to an app.
            addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        assertEquals("User cancelled videos app", page.awaitAnswer(page.choose(2)).error())
        val empty = page.choose(0)
        page.answerPermission(true)
        // RESULT_OK with no uri in the intent is rejected with "Unable to process video".
        shadowOf(page.activity).receiveResult(page.started(), RESULT_OK, Intent())
        assertEquals("Unable to process video", page.awaitAnswer(empty).error())
        val id = page.choose(0)
        // A file uri's path is expected back as it stands.
        shadowOf(page.activity).receiveResult(page.started(), RESULT_OK, Intent().setData(Uri.parse("file:///sd/v.mp4")))
        assertEquals("/sd/v.mp4", page.awaitAnswer(id).getJSONObject("data").getString("path"))
    }
}
