/*
 * Bridges Parse push to the Capacitor JavaScript layer. Channel calls wrap Parse's background
 * installation saves and settle the JS call from the save callback. Push payloads arriving in
 * intents are forwarded to JS as "messagePushed" events. The companion holds the most recently
 * resumed plugin instance and an intent held back while no instance exists; the host passes
 * intents to actOnNewIntent, and JS calls notifyReadyForMessages to replay the held one once its
 * listeners are attached.
 */
package com.fendator.capacitor.plugin.Parse

import android.content.Intent
import android.os.Bundle
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.parse.ParseInstallation
import com.parse.ParsePush
import com.parse.SaveCallback
import com.parse.VisibilityManager

@CapacitorPlugin(name = "FendatorParse")
class FendatorParse: Plugin() {
  enum class Event(val eventName: String) {
    MESSAGE_PUSHED("messagePushed")
  }

  companion object {
    /**
     * Assigned only in handleOnResume and never cleared, so it is null until the first resume and
     * afterwards refers to the last resumed instance.
     */
    private var _instance: FendatorParse? = null
    private var pendingIntent: Intent? = null
    fun actOnNewIntent(intent: Intent?) {
      if (_instance == null) { // plugin was not loaded, yet
        pendingIntent = intent // store the intent until plugin is loaded
        return
      }

      // An intent delivered here is not stored, so notifyReadyForMessages cannot replay it later;
      // intents without extras are dropped silently.
      if (intent?.extras != null) _instance!!.notifyListenersForParseData(intent.extras)
    }
  }

  override fun handleOnResume() {
    super.handleOnResume()
    Logger.debug("com.parse.push onResume")
    _instance = this
    // Pairs with countPaused in handleOnPause, so Parse's visibility count stays balanced across
    // the activity lifecycle.
    VisibilityManager.countResumed()
  }

  override fun handleOnPause() {
    super.handleOnPause()
    Logger.debug("com.parse.push onPause")
    VisibilityManager.countPaused()
  }

  @PluginMethod
  fun installationInfo(call: PluginCall) {
    call.resolve(JSObject().put("id", ParseInstallation.getCurrentInstallation().installationId))
  }

  @PluginMethod
  fun subscribe(call: PluginCall) {
    // A missing channel rejects and returns at once, so Parse is never called with null.
    val channel = call.getString("channel") ?: run {
      call.reject("`channel` not provided")
      return
    }

    // The JS call stays pending until Parse reports the background save; a non-null exception
    // rejects with its localized message.
    ParsePush.subscribeInBackground(channel, SaveCallback { e ->
      if (e == null) {
        Logger.debug("com.parse.push successfully subscribed to: $channel")
        call.resolve()
      } else {
        Logger.error("com.parse.push failed to subscribe to $channel: ${e.message}")
        call.reject(e.localizedMessage)
      }
    })
  }

  @PluginMethod
  fun unsubscribe(call: PluginCall) {
    val channel = call.getString("channel") ?: run {
      call.reject("`channel` not provided")
      return
    }

    ParsePush.unsubscribeInBackground(channel, SaveCallback { e ->
      if (e == null) {
        Logger.debug("com.parse.push successfully unsubscribed to: $channel")
        call.resolve()
      } else {
        Logger.error("com.parse.push failed to unsubscribe to $channel: ${e.message}")
        call.reject(e.localizedMessage)
      }
    })
  }

  @PluginMethod
  fun subscribedChannels(call: PluginCall) {
    val channels = JSArray()
    // When the installation holds no channels list, the call is rejected rather than resolving an
    // empty array.
    val subscribedChannels = ParseInstallation.getCurrentInstallation().getList<String>("channels") ?: run {
      call.reject("Listing Parse channels failed. SubscribedChannels list is null.")
      return
    }
    for (channel in subscribedChannels) {
      channels.put(channel)
    }
    call.resolve(JSObject().put("channels", channels))
  }

  @PluginMethod
  fun registerForNotifications(call: PluginCall) {
    call.resolve()
  }

  @PluginMethod
  fun notifyReadyForMessages(call: PluginCall) {
    // With no held intent this passes null and nothing happens; before any resume it just stores
    // the same value again.
    actOnNewIntent(pendingIntent)
    call.resolve()
  }

  @PluginMethod
  fun getPushStatus(call: PluginCall) {
    call.resolve()
  }

  @PluginMethod
  fun getBadgeNumber(call: PluginCall) {
    call.resolve()
  }

  @PluginMethod
  fun setBadgeNumber(call: PluginCall) {
    call.resolve()
  }

  private fun notifyListenersForParseData(extras: Bundle?) {
    if (extras == null) return
    // Intents without the com.parse.Data extra leave any held intent in place; the extra must be a
    // JSON object string.
    if (extras["com.parse.Data"] != null) {
      val data = extras.getString("com.parse.Data")
      val json = JSObject(data)
      notifyListeners(Event.MESSAGE_PUSHED.eventName, json)
      pendingIntent = null
    }
  }
}
