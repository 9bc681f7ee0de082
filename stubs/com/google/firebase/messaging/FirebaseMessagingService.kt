// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which needs Google Play services:
// the service a push reaches through onMessageReceived.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
