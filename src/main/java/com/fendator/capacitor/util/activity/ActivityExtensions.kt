package com.fendator.capacitor.util.activity

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * delayMs is counted from this call. The block runs on the main thread, because the posted action
 * is already there when it calls runOnUiThread.
 */
fun runOnUiThreadWithDelay(activity: Activity, delayMs: Long, block: () -> Unit) {
    Handler(Looper.getMainLooper()).postDelayed({ activity.runOnUiThread { block() } }, delayMs)
}

// Compiles to the same JVM signature as the function above, so it needs its own JVM name.
@JvmName("runOnUiThreadWithDelayExtension")
fun Activity.runOnUiThreadWithDelay(delayMs: Long, block: () -> Unit) =
    runOnUiThreadWithDelay(this, delayMs, block)

/**
 * LENGTH_SHORT.
 */
fun Activity.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/**
 * Returns 0 when the app has no drawable of that name.
 */
fun Context.getDrawableIdentifier(name: String): Int =
    resources.getIdentifier(name, "drawable", packageName)
