/*
 * Sends native gallery events to the web layer as "trackActivity" listener notifications carrying
 * an "activity" name. load stores the plugin in a companion field, and the companion's static
 * functions forward fixed event names through it. Until load has run, those functions do nothing.
 */
package com.fendator.capacitor.plugin.Tracking

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(
  name = "FendatorTracking",
  permissions = []
)
class FendatorTracking : Plugin() {
  override fun load() {
    super.load()
    instance = this
  }

  @PluginMethod
  fun initialize(call: PluginCall) {
    call.resolve()
  }

  private fun trackActivity(activity: String) {
    // Web listeners registered for "trackActivity" receive an object such as {activity:
    // "native_gallery_switch_view_to_list"}.
    notifyListeners(TRACK_ACTIVITY_LISTENER, JSObject().put("activity", activity))
  }

  companion object {
    private const val TRACK_ACTIVITY_LISTENER = "trackActivity"
    private var instance: FendatorTracking? = null

    fun gallerySwitchedToListView() {
      instance?.trackActivity(Events.Gallery.switchViewList)
    }

    fun gallerySwitchedToGridView() {
      instance?.trackActivity(Events.Gallery.switchViewGrid)
    }

    private object Events {
      object Gallery {
        const val switchViewList = "native_gallery_switch_view_to_list"
        const val switchViewGrid = "native_gallery_switch_view_to_grid"
      }
    }
  }
}
