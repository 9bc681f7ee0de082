/*
 * Gson model of the token endpoint's reply: the token and its lifetime.
 */
package com.fendator.capacitor.plugin.ImageGallery.securemedia

import com.google.gson.annotations.SerializedName

data class SecureMediaTokenResponse(
    @SerializedName("token")
    val token: String,
    @SerializedName("lifetime")
    val lifetime: Int
)
