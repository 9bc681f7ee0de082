/*
 * Keeps one secure-media token for the whole process and fetches a new one from the backend when
 * needed. setup must run first; before it, fetchNewToken returns null. getToken is synchronized,
 * so concurrent callers share a single refresh.
 */
package com.fendator.capacitor.plugin.ImageGallery.securemedia

import com.fendator.capacitor.network.ApiClient
import okhttp3.HttpUrl.Companion.toHttpUrl

object SecureMediaTokenRepository {
    private var secureMediaToken: String? = null
    private var csrfToken = ""
    private var apiClient: ApiClient? = null
    private var secureMediaConfig: SecureMediaConfig? = null

    fun setup(
        secureMediaConfig: SecureMediaConfig,
        csrfToken: String,
        secureMediaToken: String?,
        apiClient: ApiClient? = null
    ) {
        this.secureMediaToken = secureMediaToken
        this.csrfToken = csrfToken
        this.secureMediaConfig = secureMediaConfig
        // Without an injected client one is built from backendUrl; toHttpUrl throws on a malformed
        // URL.
        this.apiClient = apiClient ?: ApiClient(secureMediaConfig.backendUrl.toHttpUrl())
    }

    private fun fetchNewToken(): SecureMediaTokenResponse? {
        val apiClient = apiClient
        val secureMediaConfig = secureMediaConfig

        if (apiClient == null || secureMediaConfig == null) {
            return null
        }

        val api = SecureMediaApi(apiClient.getApiInterface())

        // Runs synchronously on the calling thread; an empty body leaves the cached token
        // unchanged.
        val response = api.getToken(secureMediaConfig, csrfToken).execute().body()

        return if (response != null) {
            secureMediaToken = response.token
            response
        } else {
            null
        }
    }

    @Synchronized
    fun getToken(currentToken: String? = null): String? {
        // Passing the token that was just rejected forces a refresh; a different cached token
        // means another caller already refreshed, so it is returned as is.
        if (secureMediaToken == null || currentToken == secureMediaToken) {
            fetchNewToken()
        }

        return secureMediaToken
    }
}
