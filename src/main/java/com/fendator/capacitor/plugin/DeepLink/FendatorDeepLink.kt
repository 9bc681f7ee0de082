/*
 * Exposes one plugin method that resolves at once with no data, so the web layer has a call that
 * always succeeds.
 */
package com.fendator.capacitor.plugin.DeepLink

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorDeepLink", permissions = [])
class FendatorDeepLink : Plugin() {

    @PluginMethod
    fun notifyReadyForMessages(call: PluginCall) {
        call.resolve()
    }
}
