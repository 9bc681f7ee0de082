/*
 * Builds a Retrofit implementation of ApiInterface with Gson conversion for the given base URL on
 * the first request, then returns that same instance on later calls.
 */
package com.fendator.capacitor.network

import okhttp3.HttpUrl
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient(val baseUrl: HttpUrl) {

    private lateinit var apiInterface: ApiInterface

    fun getApiInterface(): ApiInterface {
        if (!::apiInterface.isInitialized)
            apiInterface = Retrofit.Builder().baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(ApiInterface::class.java)
        return apiInterface
    }
}
