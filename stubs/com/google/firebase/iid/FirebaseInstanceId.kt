// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), which needs Google Play services: the push
// token is made on this device at random on first use and kept in the app's preferences for the life of the install.
package com.google.firebase.iid

import android.content.Context
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import java.security.SecureRandom
import java.util.concurrent.Executors

class FirebaseInstanceId private constructor(private val app: FirebaseApp) {

    /** Completes with this install's token; listeners added without an executor run on the main thread. */
    val instanceId: Task<InstanceIdResult>
        get() {
            val source = TaskCompletionSource<InstanceIdResult>()
            executor.execute {
                try {
                    source.setResult(InstanceIdResult(readOrCreateToken()))
                } catch (e: Exception) {
                    source.setException(e)
                }
            }
            return source.task
        }

    private fun readOrCreateToken(): String {
        val prefs = app.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.getString(KEY_TOKEN, null)?.let { return it }
        val bytes = ByteArray(TOKEN_BYTES).also { SecureRandom().nextBytes(it) }
        val token = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        prefs.edit().putString(KEY_TOKEN, token).commit()
        return token
    }

    companion object {
        private const val PREFS_NAME = "com.google.firebase.iid"
        private const val KEY_TOKEN = "token"
        private const val TOKEN_BYTES = 32

        /** One thread, so two lookups on a fresh install cannot make two tokens. */
        private val executor = Executors.newSingleThreadExecutor { Thread(it, "firebase-iid").apply { isDaemon = true } }
        private var instance: FirebaseInstanceId? = null

        /** Throws IllegalStateException when FirebaseApp.initializeApp has not run. */
        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseInstanceId {
            val app = FirebaseApp.getInstance()
            return instance?.takeIf { it.app === app } ?: FirebaseInstanceId(app).also { instance = it }
        }
    }
}

class InstanceIdResult internal constructor(val token: String)
