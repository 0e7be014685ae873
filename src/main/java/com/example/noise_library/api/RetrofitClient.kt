/*
 * Builds a second Retrofit ApiService against the same base URL, with 60-second timeouts. Its
 * interceptor takes the token from SessionManager at request time instead of from ApiClient's
 * stored token.
 */
package com.example.noise_library.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    private val BASE_URL = ApiClient.BASE_URL

    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.HEADERS
            redactHeader("Authorization")
        })
        .addInterceptor { chain ->
            val original = chain.request()
            // Unlike ApiClient, this adds the Authorization header to every request without
            // checking whether a token exists.
            val request = original.newBuilder()
                .addHeader("Authorization", "Bearer ${SessionManager.getToken()}")
                .build()
            chain.proceed(request)
        }
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private val retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val apiService: ApiService = retrofit.create(ApiService::class.java)
}
