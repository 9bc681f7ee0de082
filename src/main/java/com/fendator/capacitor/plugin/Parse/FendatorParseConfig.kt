/*
 * Reads capacitor.config.json from the app assets and answers lookups inside its
 * plugins.FendatorParse object. getString and getBoolean treat the key as a dot-separated path:
 * every segment but the last names a nested object, and the last is the value's key.
 */
package com.fendator.capacitor.plugin.Parse

import android.content.res.AssetManager
import com.getcapacitor.Logger
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the FendatorParse section of the bundled Capacitor config, empty until load is called.
 */
object FendatorParseConfig {
    private var config: JSONObject = JSONObject()

    fun load(assets: AssetManager) = loadConfig(assets)

    private fun loadConfig(assets: AssetManager) {
        val inputStream = assets.open("capacitor.config.json")
        val bufferedReader = BufferedReader(InputStreamReader(inputStream))
        // use closes the reader, and with it the asset stream, even if reading throws.
        val input = bufferedReader.use { it.readText() }
        // Throws if the asset is missing or lacks plugins.FendatorParse, leaving the previous
        // config in place.
        config = JSONObject(input).getJSONObject("plugins").getJSONObject("FendatorParse")
    }

    private fun getConfigKey(key: String) : String? {
        // split always returns at least one element, so this is never null; "a.b.c" gives "c".
        return key.split(".").lastOrNull()
    }

    private fun getConfigObjectDeepest(key: String): JSONObject? {
        try {
            var configChild = config
            val keys = key.split(".")
            // For "a.b.c" the loop runs over indices 0 and 1, descending into a then b; a key
            // without dots returns the root object itself.
            for (i in 0 until keys.lastIndex) {
                configChild = configChild.getJSONObject(keys[i])
            }
            return configChild
        } catch (e: JSONException) {
            Logger.warn("getConfigObjectDeepest(key:) threw JSONException for key: $key, ${e.message}")
        }

        return null
    }

    /**
     * has and getObject look only at the top level and do not split on dots.
     */
    fun has(key: String): Boolean {
        return this.config.has(key)
    }

    fun getObject(key: String): JSONObject? {
        try {
            return this.config.getJSONObject(key)
        } catch (e: JSONException) {
            Logger.warn("getObject(key:) threw JSONException for key: $key, ${e.message}")
        }
        return null
    }

    fun getString(key: String): String? {
        return getString(key, "")
    }

    fun getString(key: String, defaultValue: String): String? {
        val configKey = getConfigKey(key) ?: ""
        val configObject = getConfigObjectDeepest(key)

        // The default applies only when an intermediate object is missing; if the path exists but
        // the final key does not, getString throws JSONException out of this method.
        return configObject?.getString(configKey) ?: defaultValue
    }

    @Throws(JSONException::class)
    fun getBoolean(key: String, defaultValue: Boolean = true): Boolean {
        val configKey = getConfigKey(key) ?: ""
        val configObjectDeepest = getConfigObjectDeepest(key)

        // Throws when the final key is absent or not a boolean, despite the default.
        return configObjectDeepest?.getBoolean(configKey) ?: defaultValue
    }
}
