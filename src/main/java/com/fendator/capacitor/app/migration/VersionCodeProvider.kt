/*
 * Supplies an integer version code through a single getter.
 */
package com.fendator.capacitor.app.migration

interface VersionCodeProvider {
    fun getVersionCode(): Int
}
