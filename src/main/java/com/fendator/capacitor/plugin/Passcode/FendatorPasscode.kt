/*
 * Tells JavaScript whether the device has a secure lock screen and opens the system screen for
 * setting a new one. Both calls run through the bridge's current activity.
 */
package com.fendator.capacitor.plugin.Passcode

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorPasscode")
class FendatorPasscode: Plugin() {
    @PluginMethod
    fun deviceHasPasscode(call: PluginCall) {
        val ret = JSObject()
        val keyguardManager = bridge.activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // False for a swipe or no lock; true only when unlocking needs a credential such as a PIN,
        // pattern or password.
        ret.put("hasPasscode", keyguardManager.isKeyguardSecure)
        call.resolve(ret)
    }

    @PluginMethod
    fun openPasscodeSettings(call: PluginCall) {
        val intent = Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD)
        bridge.activity.startActivity(intent)
        // Resolves once the settings screen is launched, not when a passcode is set; callers must
        // query deviceHasPasscode again to learn the outcome.
        call.resolve()
    }
}
