/*
 * Reads slug and backendUrl from the Capacitor plugin configuration named "extra"; either missing
 * key leaves an empty string.
 */
package com.fendator.capacitor.plugin.ImageGallery.securemedia

import com.getcapacitor.CapConfig

class CapacitorSecureMediaConfig(capConfig: CapConfig) : SecureMediaConfig {
    override var slug: String = ""
    override var backendUrl: String = ""

    init {
        capConfig.getPluginConfiguration("extra")
            .let { config ->
                slug = config.getString("slug", "")
                backendUrl = config.getString("backendUrl", "")
            }
    }
}
