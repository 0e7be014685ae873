/*
 * Gives ApiClient and SessionManager the Application context once, when the process starts and
 * before any activity runs.
 */
package com.example.noise_library

import android.app.Application
import com.example.noise_library.api.ApiClient
import com.example.noise_library.api.SessionManager

class App : Application() {
    companion object {
        val BASE_URL = ApiClient.BASE_URL
    }
    
    override fun onCreate() {
        super.onCreate()
        ApiClient.init(this)
        SessionManager.init(this)
    }
}
