/*
 * Extends the platform MediaController with a confirm button at the top end and a cancel button at
 * the top start, each passing its click to a SelectionCallback. The buttons are added in
 * setAnchorView, so they appear only after an anchor view is set.
 */
package com.fendator.capacitor.plugin.Video

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.MediaController
import com.fendator.capacitor.R

class VideoController : MediaController {
  /**
   * While null, both buttons ignore clicks.
   */
  var callback: SelectionCallback?

  constructor(context: Context, callback: SelectionCallback?) : super(context){
    this.callback = callback
  }

  override fun setAnchorView(view: View?) {
    // The base class builds its own controls first; the buttons are then added on top of them.
    super.setAnchorView(view)
    val doneButton = ImageButton(context)
    doneButton.setImageResource(R.drawable.ic_baseline_check)
    // Alpha 0 makes the background fully transparent, so only the icon shows.
    doneButton.setBackgroundColor(Color.argb(0,255,255,255))
    doneButton.setOnClickListener {
      callback?.confirmAction()
    }

    val params = FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT,
      FrameLayout.LayoutParams.WRAP_CONTENT)
    params.gravity = Gravity.END
    // These margins are in pixels, not density-independent units.
    params.topMargin = 10
    params.marginEnd = 10

    addView(doneButton, params)

    val cancelButton = ImageButton(context)
    cancelButton.setImageResource(R.drawable.ic_baseline_close)
    cancelButton.setBackgroundColor(Color.argb(0,255,255,255))
    cancelButton.setOnClickListener {
      callback?.cancelAction()
    }

    val cancelParams = FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT,
      FrameLayout.LayoutParams.WRAP_CONTENT)
    cancelParams.gravity = Gravity.START
    cancelParams.topMargin = 10
    cancelParams.marginStart = 10

    addView(cancelButton, cancelParams)
  }


}
