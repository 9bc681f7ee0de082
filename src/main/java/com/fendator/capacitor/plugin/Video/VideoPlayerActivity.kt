/*
 * Plays the video whose Uri comes in the "uri" extra, starting at once, with a VideoController
 * attached to the view. As that controller's SelectionCallback, it hides the controls and finishes
 * with RESULT_OK on confirm or RESULT_CANCELED on cancel, and FendatorVideo reads that result.
 */
package com.fendator.capacitor.plugin.Video

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.fendator.capacitor.R

class VideoPlayerActivity : AppCompatActivity(), SelectionCallback {
  private var mediaController: VideoController? = null
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_video_play)
    val videoView = findViewById<VideoView>(R.id.vdVw)
    // The activity passes itself as the callback, so the controller's buttons call confirmAction
    // and cancelAction below.
    val controller = VideoController(this, this)
    mediaController = controller
    controller.setAnchorView(videoView)

    // The extra key must match the one FendatorVideo writes when it launches this activity.
    val uri = intent.getParcelableExtra<Uri>("uri")
    videoView.setMediaController(controller)
    videoView.setVideoURI(uri)
    videoView.requestFocus()
    videoView.start()
  }

  override fun confirmAction() {
    mediaController?.hide()
    // RESULT_OK tells FendatorVideo to resolve with the picked video; RESULT_CANCELED makes it
    // reopen the picker.
    setResult(Activity.RESULT_OK)
    finish()
  }

  override fun cancelAction() {
    mediaController?.hide()
    setResult(Activity.RESULT_CANCELED)
    finish()
  }

}
