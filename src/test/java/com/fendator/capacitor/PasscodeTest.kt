/*
 * Checks the passcode plugin: deviceHasPasscode must follow the shadow KeyguardManager's secure
 * flag in both states, and openPasscodeSettings must succeed and start the set-new-password
 * screen.
 */
package com.fendator.capacitor

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import com.fendator.capacitor.testing.Page
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PasscodeTest {
    @Test
    fun reportsKeyguardAndOpensPasscodeSettings() {
        val page = Page.start()
        val keyguard = shadowOf(page.activity.getSystemService(KeyguardManager::class.java))
        // Both values are tried, so a plugin that always gives the same answer cannot pass.
        listOf(true, false).forEach {
            keyguard.setIsKeyguardSecure(it)
            val answer = page.call("FendatorPasscode", "deviceHasPasscode")
            assertEquals(it, answer.getJSONObject("data").getBoolean("hasPasscode"))
        }
        assertTrue(page.call("FendatorPasscode", "openPasscodeSettings").getBoolean("success"))
        // Robolectric records the started intent instead of launching it.
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(page.activity).nextStartedActivity.action)
    }
}
