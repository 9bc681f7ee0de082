package com.fendator.capacitor.util.view

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog

/**
 * Shows one view at a time in a full-size modal dialog. When the dialog is closed, or dismissed by
 * the user, the view and its children are detached, so they have no parent afterwards.
 */
class ModalAlertDialog {

    /**
     * Null when no dialog is open through this instance.
     */
    private var dialog: AlertDialog? = null
    private var contentView: View? = null

    fun open(view: View, activity: Activity) {
        contentView = view
        dialog = AlertDialog.Builder(activity)
            .setView(view)
            .setOnDismissListener { release(view) }
            .show()
            .apply {
                // Without a fixed size the dialog wraps its content, which leaves little room for it.
                window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
    }

    fun close() {
        dialog?.dismiss()
        // The view may be released twice, here and in the listener; the second pass finds no
        // children and no parent.
        dialog = null
        // Released here as well, since the dismiss listener runs only after a later main loop pass.
        contentView?.let { release(it) }
        contentView = null
    }

    /**
     * Children first, then the view leaves its parent, so the view can be given to a new dialog.
     */
    private fun release(view: View) {
        (view as? ViewGroup)?.removeAllViews()
        (view.parent as? ViewGroup)?.removeView(view)
    }
}
