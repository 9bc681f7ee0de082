/*
 * Gives the web layer small device helpers: dialing a tel: url, switching screen orientation, and
 * reporting the status bar height. Orientation requests take effect only if the activity was
 * locked to portrait when the plugin loaded, which isPortraitDevice records once. Dialing tries an
 * ACTION_DIAL intent, then a launch intent, and reports whether either one started. Several
 * methods resolve at once without doing anything.
 */
package com.fendator.capacitor.plugin.Utils

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.MainActivity

@CapacitorPlugin(
  name = "FendatorUtils",
  permissions = []
)
class FendatorUtils : Plugin() {
  /**
   * Read once in load and never updated, so a later orientation change does not alter which
   * methods take effect.
   */
  private var isPortraitDevice = false

  override fun load() {
    super.load()
    isPortraitDevice = activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
  }

  @PluginMethod
  fun disableScrolling(call: PluginCall) {
    // Pass for now
    call.resolve()
  }

  @PluginMethod
  fun composeMail(call: PluginCall) {
    // Pass for now
    call.resolve()
  }

  @PluginMethod
  fun openTelephoneUrl(call: PluginCall) {
    val url = call.getString("url")

    if (null == url) {
      call.reject("Must provide a url to open")
      return
    } else if (!url.startsWith("tel:")) {
      call.reject("Must provide a telephone url")
      return
    }

    // The call resolves even when no intent could start, with completed set to false.
    val completed = fireDialerIntent(url)
    call.resolve(JSObject().put("completed", completed))
  }

  @PluginMethod
  fun allowAnyOrientation(call: PluginCall) {
    // Without the portrait lock recorded at load, the call resolves without touching the
    // orientation.
    if (isPortraitDevice) {
      activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    }
    call.resolve()
  }

  @PluginMethod
  fun forcePortrait(call: PluginCall) {
    if (isPortraitDevice) {
      activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
    call.resolve()
  }

  @PluginMethod
  fun setStatusBarStyle(call: PluginCall) {
    // Pass for now
    call.resolve()
  }

  @PluginMethod
  fun showStatusBar(call: PluginCall) {
    // Pass for now
    call.resolve()
  }

  @PluginMethod
  fun hideStatusBar(call: PluginCall) {
    // Pass for now
    call.resolve()
  }

  @PluginMethod
  fun getStatusBarInfo(call: PluginCall) {
    // The call resolves before any layout change, reporting whatever height the companion holds at
    // that moment.
    call.resolve(JSObject().put("height", statusBarHeight))

    // Switches MainActivity to fullscreen layout only once a height is known, on the UI thread
    // because it changes views.
    statusBarHeight?.let {
      val activity = bridge.activity as MainActivity
      activity.runOnUiThread {
        activity.setLayoutFullscreen()
      }
    }
  }

  /**
   * Any exception from starting the dial intent falls through to the launch-intent attempt, whose
   * result becomes the return value.
   */
  fun fireDialerIntent(url: String): Boolean {
    val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))

    return try {
      fireIntentFromActivity(intent)
      true
    } catch (e: Exception) {
      fireFallbackIntent(url)
    }
  }

  fun fireFallbackIntent(url: String): Boolean {
    val intent = getLaunchIntentForPackage(url)

    return try {
      fireIntentFromActivity(intent)
      true
    } catch (e: Exception) {
      false
    }
  }

  fun fireIntentFromActivity(intent: Intent?) {
    activity.startActivity(intent)
  }

  /**
   * Passes the whole url string as the package name to look up; if a launch intent is found, the
   * url becomes its data.
   */
  fun getLaunchIntentForPackage(url: String): Intent? {
    val packageManager = activity.packageManager
    val intent = packageManager.getLaunchIntentForPackage(url)
    if (intent != null) {
      intent.data = Uri.parse(url)
    }
    return intent
  }

  companion object {
    /**
     * Shared by every instance; getStatusBarInfo reads it and changes the layout only when it is
     * non-null.
     */
    var statusBarHeight: Int? = null
    var screenDensity: Float? = null
  }
}
