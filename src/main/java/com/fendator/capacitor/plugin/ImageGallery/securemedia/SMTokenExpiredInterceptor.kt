/*
 * Retries requests rejected with 401 or 403 by swapping the token after "?token=" in the URL for
 * one from SecureMediaTokenRepository. The rebuilt request keeps the method, headers and body, and
 * the rejected response body is closed first.
 */
package com.fendator.capacitor.plugin.ImageGallery.securemedia

import java.net.URL
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class SMTokenExpiredInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var response = chain.proceed(request)

        var retries = 0

        // Up to three retries, waiting 0, 100 then 500 ms, so at most four requests; if no token
        // comes back, the same rejected response is rechecked after the next wait.
        while (isUnauthorizedResponse(response) && retries < MAX_RETRIES) {
            retries++
            Thread.sleep(WAIT_DURATIONS[retries - 1].toLong())

            SecureMediaTokenRepository
                .getToken(currentToken = currentTokenFromUrl(request.url.toUrl()))
                ?.let { newToken ->
                    response.body?.close()
                    response = chain.proceed(request = getNewRequest(request, newToken))
                }
        }

        return response
    }

    // 401 Unauthorized, 403 Forbidden
    private fun isUnauthorizedResponse(response: Response) =
        listOf(401, 403)
            .any { it == response.code }

    /**
     * Example: "img?token=abc" gives "abc"; no delimiter, or more than one, gives an empty string.
     */
    private fun currentTokenFromUrl(url: URL) =
        url.toString()
            .split(URL_TOKEN_DELIMITER)
            .let { if (it.size != 2) "" else it[1] }

    private fun getNewRequest(currentRequest: Request, newToken: String) =
        currentRequest.url.toUrl().toString().split(URL_TOKEN_DELIMITER)[0]
            .let { Request.Builder()
                .method(currentRequest.method, currentRequest.body)
                .headers(currentRequest.headers)
                .url(it + URL_TOKEN_DELIMITER + newToken).build()
            }

    companion object {
        private val WAIT_DURATIONS = listOf(0, 100, 500)
        private const val MAX_RETRIES = 3
        private const val URL_TOKEN_DELIMITER = "?token="
    }
}
