/*
 * Builds one shared OkHttp client and Retrofit ApiService for the backend. Requests pass a
 * header-logging interceptor that hides the Authorization value, then one that adds Accept:
 * application/json. When a token has been set, that second interceptor also adds a Bearer
 * Authorization header. The token is held only in memory and read on every request. Changes from
 * setAuthToken or clearAuthToken therefore reach later calls without rebuilding the client.
 */
package com.example.noise_library.api

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * The backend's address; the JVM system property noise.baseUrl points runs and tests at
     * another server.
     */
    val BASE_URL: String = System.getProperty("noise.baseUrl", "https://media.sample-host.example/")
    /**
     * While null, requests go out without an Authorization header. The value is lost when the
     * process ends.
     */
    private var authToken: String? = null
    
    /**
     * Reading this before init runs throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
        private set

    private val okHttpClient: OkHttpClient

    /**
     * Object members initialize in textual order, so this block must stay above retrofit, which
     * reads okHttpClient.
     */
    init {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.HEADERS
            redactHeader("Authorization")
        }
        
        okHttpClient = OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val original = chain.request()
                    
                    Log.d("ApiClient", "Request URL: ${original.url}")
                    Log.d("ApiClient", "Request method: ${original.method}")
                    Log.d("ApiClient", "Auth token present: ${authToken != null}")
                    
                    // Добавляем заголовок авторизации, только если токен существует
                    val requestBuilder = original.newBuilder()
                        .addHeader("Accept", "application/json")
                        
                    if (authToken != null) {
                        requestBuilder.addHeader("Authorization", "Bearer $authToken")
                        Log.d("ApiClient", "Added Authorization header")
                    }
                        
                    val request = requestBuilder.build()
                    // Only header names are logged, so the token value never reaches the log here.
                    Log.d("ApiClient", "Final request headers: ${request.headers.names()}")
                    return chain.proceed(request)
                }
            })
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private val retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    /**
     * Created once, when the object is first accessed, and shared by every caller of ApiClient.
     */
    val apiService: ApiService = retrofit.create(ApiService::class.java)

    fun init(context: Context) {
        this.context = context
    }

    fun setAuthToken(token: String) {
        authToken = token
    }

    fun clearAuthToken() {
        authToken = null
    }

    fun getAuthToken(): String? = authToken
}
