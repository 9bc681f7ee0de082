/*
 * Delays Parse's push handling of each incoming Firebase message until ParseInitializationListener
 * reports initialization. Messages arriving earlier are queued as callbacks and handed to the
 * parent service when setInitialized runs.
 */
package com.fendator.capacitor.plugin.Parse;

import com.getcapacitor.Logger;
import com.google.firebase.messaging.RemoteMessage;
import com.parse.fcm.ParseFirebaseMessagingService;

public class FendatorMessagingService extends ParseFirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (ParseInitializationListener.isInitialized()) {
            super.onMessageReceived(message);
        } else {
            Logger.info("com.parse.push onMessageReceived -- wait for initialization");
            ParseInitializationListener.addOnInitializedListener(
                callbackMessage -> {
                    super.onMessageReceived(message);
                    return true;
                }
            );
        }
    }
}
