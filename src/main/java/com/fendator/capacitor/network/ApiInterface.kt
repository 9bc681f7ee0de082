/*
 * Declares a POST to auth/mediatoken that returns a secure media token, with the CSRF token, app
 * slug and session cookie sent as request headers.
 */
package com.fendator.capacitor.network

import com.fendator.capacitor.plugin.ImageGallery.securemedia.SecureMediaTokenResponse

import retrofit2.Call
import retrofit2.http.Header
import retrofit2.http.POST

interface ApiInterface {

    @POST("auth/mediatoken")
    fun getSecureMediaToken(
        @Header("X-Csrf-Token") csrfToken: String,
        @Header("Fendator-App") appSlug: String,
        @Header("Cookie") sessionCookie: String
    ): Call<SecureMediaTokenResponse>
}
