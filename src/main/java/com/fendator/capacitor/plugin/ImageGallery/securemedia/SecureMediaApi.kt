/*
 * Builds, but does not execute, the token call, sending the CSRF token, the configured slug and
 * the session cookie for the backend URL.
 */
package com.fendator.capacitor.plugin.ImageGallery.securemedia

import com.fendator.capacitor.network.ApiInterface
import com.fendator.capacitor.util.cookies.CookieProvider
import retrofit2.Call

class SecureMediaApi(private val apiInterface: ApiInterface) {

    fun getToken(secureMediaConfig: SecureMediaConfig, csrfToken: String): Call<SecureMediaTokenResponse> {
        return apiInterface.getSecureMediaToken(
            csrfToken,
            secureMediaConfig.slug,
            CookieProvider.getSessionCookie(secureMediaConfig.backendUrl)
        )
    }
}
