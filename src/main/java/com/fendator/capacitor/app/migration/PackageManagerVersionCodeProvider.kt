/*
 * Reads this app's version code from the PackageManager and returns -1 if anything throws.
 */
package com.fendator.capacitor.app.migration

import android.content.Context
import android.os.Build

class PackageManagerVersionCodeProvider(private val context: Context) :
    VersionCodeProvider {

    override fun getVersionCode(): Int =
        try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                info.versionCode
            } else {
                // From API 28 the code is a long. Masking keeps its low 32 bits, so 0x1_0000_0005
                // yields 5.
                info.longVersionCode.and(UInt.MAX_VALUE.toLong()).toInt()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
}
