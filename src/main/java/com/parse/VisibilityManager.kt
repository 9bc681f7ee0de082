/*
 * Counts resume and pause calls and reports visible whenever the two counts differ, that is, when
 * a resume has not been matched by a pause.
 */
package com.parse

import android.util.Log

object VisibilityManager {
    private var resumeCount = 0
    private var pauseCount = 0

    fun countResumed() {
        resumeCount++
        Log.i("CapacitorParse", "Resumed Count: $resumeCount")
    }

    fun countPaused() {
        pauseCount++
        Log.i("CapacitorParse", "Paused Count: $pauseCount")
    }

    val isVisible: Boolean
        get() = (resumeCount != pauseCount).also { Log.i("CapacitorParse", "isVisible: $it") }
}
