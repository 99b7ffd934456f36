/*
 * Makes Retrofit clients for the provider's player_api.php, either once for a chosen base address
 * or fresh for each address probed.
 */
package com.example.unitv.network

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiService {
    @GET("player_api.php")
    suspend fun getUserInfo(@Query("username") username: String, @Query("password") password: String): Response<ResponseBody>
}

object RetrofitClient {

    var api: ApiService? = null
        private set

    /**
     * Builds a new client on every call and adds no converter, which the raw ResponseBody return
     * type allows; Retrofit rejects a baseUrl not ending in a slash.
     */
    fun getApiForUrl(url: String): ApiService =
        Retrofit.Builder().baseUrl(url).build().create(ApiService::class.java)

    fun configureRetrofit(baseUrl: String) {
        api = getApiForUrl(baseUrl)
    }
}
