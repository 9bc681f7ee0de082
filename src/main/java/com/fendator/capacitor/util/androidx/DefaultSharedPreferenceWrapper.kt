/*
 * Backs PreferenceWrapper with one private SharedPreferences file opened in the constructor. Each
 * get returns the stored value or the caller's default, and each put writes one key through its
 * own editor.
 */
package com.fendator.capacitor.util.androidx

import android.content.Context
import android.content.SharedPreferences

/**
 * Reads and writes the app's default shared preferences file ("<package name>_preferences").
 */
class DefaultSharedPreferenceWrapper(context: Context) : PreferenceWrapper {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(context.packageName + DEFAULT_PREFERENCES_SUFFIX, Context.MODE_PRIVATE)

    override fun getInt(key: String, defaultValue: Int): Int = preferences.getInt(key, defaultValue)

    override fun getString(key: String, defaultValue: String?): String? =
        preferences.getString(key, defaultValue)

    override fun putInt(key: String, value: Int) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // following get already sees the value.
        preferences.edit().putInt(key, value).apply()
    }

    override fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    companion object {
        private const val DEFAULT_PREFERENCES_SUFFIX = "_preferences"
    }
}
