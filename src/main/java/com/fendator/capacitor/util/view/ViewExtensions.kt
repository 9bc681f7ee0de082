package com.fendator.capacitor.util.view

import android.view.View

/**
 * Fades the view out, then sets it GONE and restores its alpha, so setting it VISIBLE again shows
 * it at full opacity.
 */
fun View.hideWithAnimation() {
    // If the animation is cancelled, the end action does not run, and the view stays visible at
    // whatever alpha it had reached.
    animate()
        .alpha(0f)
        .withEndAction {
            visibility = View.GONE
            alpha = 1f
        }
}
