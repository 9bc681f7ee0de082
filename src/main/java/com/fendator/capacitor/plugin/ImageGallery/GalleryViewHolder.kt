/*
 * Shows one page of a gallery: a still image is loaded with Coil, while a video first shows its
 * thumbnail and only loads the VideoView once the page becomes visible. bind resets the views and
 * starts the thumbnail or image load, and setIsVisible then loads or tears down the video, with
 * isActive recording the last state it applied. After an asynchronous prepare, onPrepared attaches
 * a media controller and registers for info events. onInfo swaps the thumbnail for the video when
 * the first frame renders. buildViewHolder assembles all layers in one FrameLayout.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.graphics.Color
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView

import coil.load
import coil.request.ImageRequest
import coil.request.ImageResult

import com.fendator.capacitor.util.view.hideWithAnimation
import com.stfalcon.imageviewer.viewer.viewholder.DefaultViewHolder


class GalleryViewHolder(
  parentView: View,
  private val imageView: ImageView,
  private val videoView: VideoView,
  private val progressBar: ProgressBar,
  private val errorTextView: TextView,
) : DefaultViewHolder<GalleryItem>(parentView),
  MediaPlayer.OnPreparedListener,
  MediaPlayer.OnInfoListener {

  private var currentItem: GalleryItem? = null

  override fun bind(
    position: Int,
    item: GalleryItem,
  ) {
    // Kept so setIsVisible can act on the bound item; until the first bind, setIsVisible returns
    // immediately.
    currentItem = item
    // Stop any playing video.
    if (videoView.isPlaying) {
      videoView.stopPlayback()
    }

    // A recycled holder may still show a previous item's error state with the image hidden, so
    // every layer is reset here.
    imageView.visibility = View.VISIBLE
    progressBar.visibility = View.VISIBLE
    errorTextView.visibility = View.INVISIBLE

    // Only the thumbnail loads for a video here; the video itself waits for setIsVisible(true).
    if (item.isVideo) {
      imageView.load(item.thumbnailUrl) {
        crossfade(true)
      }
      // A delayed post clears this flag after 50 ms, so the video autoplays only if
      // setIsVisible(true) arrives within that window after binding; later it just loads and waits
      // for the user.
      videoShouldStartPlaying = true

      // Only start the video automatically if it becomes visible right after binding.
      Handler(Looper.getMainLooper()).postDelayed({ videoShouldStartPlaying = false }, 50)
    } else {
      loadImage(item)
    }
  }

  /**
   * Starts true and is cleared 50 ms after each video bind.
   */
  private var videoShouldStartPlaying = true

  private fun loadVideo(item: GalleryItem) {
    videoView.visibility = View.VISIBLE
    videoView.setBackgroundColor(Color.BLACK)
    // Alpha 0 on a black background keeps the video hidden behind the thumbnail until onInfo
    // reports that rendering started.
    videoView.alpha = 0f
    videoView.setVideoPath(item.url)
    videoView.setOnPreparedListener(this)

    if (videoShouldStartPlaying) {
      videoView.start()
    }
    else {
      // Without autoplay nothing renders until the user presses play, so the spinner would
      // otherwise stay up.
      progressBar.hideWithAnimation()
    }
  }

  /**
   * The VideoView is hidden because a recycled holder may have been showing a video; the progress
   * bar goes away on both success and error.
   */
  private fun loadImage(item: GalleryItem) {
    videoView.visibility = View.GONE
    imageView.load(item.url) {
      crossfade(true)
      listener(object : ImageRequest.Listener
      {
        override fun onError(request: ImageRequest, throwable: Throwable) {
          progressBar.visibility = View.GONE
          imageView.visibility = View.GONE
          errorTextView.visibility = View.VISIBLE
        }

        override fun onSuccess(request: ImageRequest, metadata: ImageResult.Metadata) {
          progressBar.visibility = View.GONE
        }
      })
    }
  }

  override fun onDialogClosed() {
    // The stop is deferred 10 ms through the view's message queue rather than run inside the close
    // callback.
    videoView.postDelayed({
      videoView.visibility = View.GONE
      if (videoView.isPlaying) {
        videoView.stopPlayback()
      }
    }, 10)
  }

  private var isActive = false
  private var mediaController: GalleryMediaController? = null

  override fun setIsVisible(isVisible: Boolean) {
    val item = currentItem ?: return
    // Repeated calls with the same visibility are ignored, so a visible video is not reloaded.
    if (isVisible == isActive) {
      return
    }

    isActive = isVisible

    if (!item.isVideo) {
      return
    }

    if (isVisible) {
      loadVideo(item)
    } else {
      // Restores the thumbnail-and-spinner state that bind leaves, so the next showing starts the
      // same way.
      videoView.stopPlayback()
      mediaController = null
      videoView.setMediaController(null)
      imageView.visibility = View.VISIBLE
      progressBar.visibility = View.VISIBLE
      videoView.visibility = View.GONE
    }
  }

  override fun onPrepared(mp: MediaPlayer) {
    // Preparation finishes asynchronously; if the page was hidden meanwhile, playback started by
    // loadVideo is paused.
    if (!isActive) {
      videoView.pause()
    }

    // A fresh controller is made on each prepare, sized full width at the bottom and placed in the
    // VideoView's FrameLayout parent.
    mediaController = GalleryMediaController(videoView.context)
    val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
    layoutParams.gravity = Gravity.BOTTOM
    mediaController?.layoutParams = layoutParams

    (mediaController?.parent as ViewGroup).removeView(mediaController)
    (videoView.parent as FrameLayout).addView(mediaController)
    mediaController?.setAnchorView(videoView)
    videoView.setMediaController(mediaController)
    mediaController?.show()

    // The info listener goes on the player only once it is prepared.
    mp.setOnInfoListener(this)
  }

  override fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean {
    // On the first rendered frame the video is shown and the thumbnail and spinner fade out; true
    // marks the event handled, and other events return false.
    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
      videoView.visibility = View.VISIBLE
      videoView.background = null
      videoView.alpha = 1f
      mediaController?.notifyVideoStarted()
      imageView.hideWithAnimation()
      progressBar.hideWithAnimation()
      return true
    }
    return false
  }

  companion object {
    fun buildViewHolder(imageView: ImageView): GalleryViewHolder {
      // construct each view on the fly and combine them in a container view
      val container = FrameLayout(imageView.context)

      val videoView = VideoView(imageView.context)
      val progressBar = ProgressBar(imageView.context, null, android.R.attr.progressBarStyleSmall).apply {
        isIndeterminate = true
      }
      val errorTextView = TextView(imageView.context).apply {
        text = "Failed to load image."
        textSize = 20f
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
      }

      // collect all views together
      container.addView(videoView)
      // Insertion order sets drawing order: video at the bottom, then image, spinner and error
      // text, so the thumbnail covers the video until hidden.
      container.addView(imageView)
      container.addView(progressBar)
      container.addView(errorTextView)

      // configure all the views
      (videoView.layoutParams as FrameLayout.LayoutParams).apply {
        gravity = Gravity.CENTER
        width = FrameLayout.LayoutParams.MATCH_PARENT
        height = FrameLayout.LayoutParams.MATCH_PARENT
      }.also {
        videoView.layoutParams = it
      }

      // These sizes and margins are raw pixels, as FrameLayout.LayoutParams takes them.
      FrameLayout.LayoutParams(80, 80).apply {
        setMargins(40, 40, 40, 40)
        gravity = Gravity.CENTER
      }.also {
        progressBar.layoutParams = it
      }

      FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER
      ).apply {
        setMargins(40, 40, 40, 40)
      }.also {
        errorTextView.layoutParams = it
      }

      // The container is the holder's root view, so all four layers are recycled together.
      return GalleryViewHolder(container, imageView, videoView, progressBar, errorTextView)
    }
  }
}
