// Stand-in for Parse's FCM module (com.parse.fcm from parse-community's Parse-SDK-Android), which no registry serves:
// hands a received push to the served Parse SDK's own push handling, or straight to the open app while it is visible.
package com.parse.fcm

import android.content.Intent
import com.getcapacitor.Logger
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.parse.ParsePushBroadcastReceiver
import com.parse.PushRouter
import com.parse.VisibilityManager
import org.json.JSONException
import org.json.JSONObject

open class ParseFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * The push's data holds "push_id", "time", an optional "channel" and "data", the JSON payload.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val pushId = message.data["push_id"]
        val timestamp = message.data["time"]
        val channel = message.data["channel"]
        val payload = try {
            JSONObject(message.data["data"] ?: "{}")
        } catch (e: JSONException) {
            Logger.error("$TAG ignoring push $pushId with malformed data", e)
            return
        }

        // Parse's FCM module hands every push to PushRouter; this stub skips Parse while the app
        // is visible.
        if (VisibilityManager.isVisible) {
            deliverToOpenApp(payload, channel)
            return
        }
        // Parse records the push (dropping one without id or time, or one already received) and broadcasts it to
        // the app's ParsePushBroadcastReceiver, which shows the notification.
        if (!PushRouter.getInstance().handlePush(pushId, timestamp, channel, payload)) {
            Logger.info("$TAG push $pushId not routed: no id or time, or already received")
        }
    }

    /** Starts the launcher activity, which is already running, so it gets the push through onNewIntent. */
    private fun deliverToOpenApp(payload: JSONObject, channel: String?) {
        val context = applicationContext
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        if (launchIntent == null) {
            Logger.error("$TAG no launcher activity to deliver the push to")
            return
        }
        launchIntent.putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, payload.toString())
        launchIntent.putExtra(ParsePushBroadcastReceiver.KEY_PUSH_CHANNEL, channel)
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        context.startActivity(launchIntent)
    }

    private companion object {
        const val TAG = "com.parse.push"
    }
}
