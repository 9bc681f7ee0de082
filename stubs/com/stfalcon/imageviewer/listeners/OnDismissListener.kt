// Stand-in for the stfalcon-imageviewer fork (com.stfalcon.imageviewer): called once the viewer dialog is gone.
package com.stfalcon.imageviewer.listeners

fun interface OnDismissListener {
    fun onDismiss()
}
