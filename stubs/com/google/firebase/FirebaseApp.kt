// Stand-in for Firebase core (com.google.firebase:firebase-common), whose push client needs Google Play services:
// keeps the default app that initializeApp sets up.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {

    companion object {
        @Volatile
        private var defaultApp: FirebaseApp? = null

        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp =
            FirebaseApp(context.applicationContext ?: context).also { defaultApp = it }

        @JvmStatic
        fun getInstance(): FirebaseApp = checkNotNull(defaultApp) {
            "Default FirebaseApp is not initialized in this process. Call FirebaseApp.initializeApp(Context, FirebaseOptions) first."
        }
    }
}
