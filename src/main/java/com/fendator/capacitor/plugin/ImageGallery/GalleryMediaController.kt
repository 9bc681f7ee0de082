/*
 * Keeps the video controls shown with an Int.MAX_VALUE timeout once a player is attached; after
 * notifyVideoStarted they auto-hide after 3000 ms, and hiding sets the view to GONE.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.content.Context
import android.view.View
import android.widget.MediaController

class GalleryMediaController(context: Context) : MediaController(context) {

    private var timeout = Int.MAX_VALUE

    override fun setMediaPlayer(player: MediaPlayerControl) {
        super.setMediaPlayer(player)
        show(timeout)
    }

    override fun hide() {
        super.hide()
        visibility = View.GONE
    }

    override fun show() {
        super.show(timeout)
        visibility = View.VISIBLE
    }

    fun notifyVideoStarted() {
        timeout = 3000
        show()
    }
}
