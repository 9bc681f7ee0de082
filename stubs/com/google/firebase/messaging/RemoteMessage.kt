// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which needs Google Play services:
// a received push, as its data key-value pairs.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
