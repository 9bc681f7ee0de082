package com.fendator.capacitor.plugin.NativeModal

import android.content.res.Resources
import android.util.TypedValue
import com.getcapacitor.Plugin
import com.fendator.capacitor.R

data class NativeModalData(val resources: Resources, val plugin: Plugin) {
    val delayToSnapshotRemove = 50L // ms - wait some time till recreated from snapshot
    val delayToWebViewReplace: Long // ms - wait for slide down animation to finish
    val maxModalDepth: Int
    val defaultDelayToSnapshot: Double

    init {
        val slideDownAnimationDuration = TypedValue().also {
            resources.getValue(R.dimen.slide_down_animation_duration, it, true)
        }
        // The resource is read as raw data, so the value is taken as milliseconds; e.g. 300 gives
        // 50 + 300 = 350 ms.
        delayToWebViewReplace = delayToSnapshotRemove + slideDownAnimationDuration.data

        // Config values fall back to depth 2 and no snapshot delay when unset.
        maxModalDepth = plugin.getConfigValue("maxModalDepth") as Int? ?: 2
        // A whole number in the config is read as an Int, so any number is taken.
        defaultDelayToSnapshot = (plugin.getConfigValue("defaultDelayToSnapshot") as Number?)?.toDouble() ?: 0.0
    }
}
