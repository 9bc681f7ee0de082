package com.fendator.capacitor.util.androidx

/**
 * Key-value preferences, so callers can be given a store other than SharedPreferences.
 */
interface PreferenceWrapper {
    fun getInt(key: String, defaultValue: Int): Int

    /**
     * A null default lets callers tell a missing key from a stored value.
     */
    fun getString(key: String, defaultValue: String?): String?

    fun putInt(key: String, value: Int)

    fun putString(key: String, value: String)
}
