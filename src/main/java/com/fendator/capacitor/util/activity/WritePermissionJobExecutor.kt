package com.fendator.capacitor.util.activity

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/**
 * Runs jobs that write to shared storage, asking for the write permission first where it is
 * needed. The activity must be a ComponentActivity.
 */
class WritePermissionJobExecutor(activity: Activity) {

    /**
     * Throws ClassCastException at construction when the activity is not a ComponentActivity.
     */
    private val componentActivity = activity as ComponentActivity
    /**
     * At most one job waits for the permission answer.
     */
    private var pendingJob: (() -> Unit)? = null

    // Registered on the registry directly (no lifecycle owner), which is allowed after onStart.
    private val permissionLauncher = componentActivity.activityResultRegistry.register(
        RESULT_REGISTRY_KEY,
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val job = pendingJob
        // Cleared before the job runs, so a job that calls perform again can leave a new one
        // waiting. On refusal the job is dropped without running.
        pendingJob = null
        if (granted) {
            job?.invoke()
        }
    }

    /**
     * Runs the job now when writing is allowed; otherwise asks for the permission and runs the job
     * only if it is granted. A later call before the answer replaces the waiting job.
     */
    fun perform(job: () -> Unit) {
        if (isWriteAllowed()) {
            job()
            return
        }
        // Overwrites any job still waiting, which then never runs.
        pendingJob = job
        permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    // From Android Q on, images are saved through MediaStore, which needs no storage permission.
    private fun isWriteAllowed(): Boolean {
        // Q is API 29; below it the runtime permission decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return true
        val state = ContextCompat.checkSelfPermission(componentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return state == PackageManager.PERMISSION_GRANTED
    }

    companion object {
        /**
         * Every instance registers under this same key.
         */
        private const val RESULT_REGISTRY_KEY = "WritePermissionJobExecutor"
    }
}
