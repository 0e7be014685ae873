/*
 * Returns an identifier for the device: ANDROID_ID when it is present and not the one excluded
 * value, otherwise a UUID kept in private SharedPreferences so later calls return the same string.
 */
package com.example.noise_library.utils

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.util.UUID

object DeviceUtils {
    /**
     * 获取设备唯一标识
     * 使用ANDROID_ID作为设备ID，这是一个在设备首次启动时随机生成的64位数字，
     * 在设备恢复出厂设置之前保持不变
     */
    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        
        // 如果获取失败，使用一个随机的持久化ID
        return if (androidId != null && androidId != "9774d56d682e549c") {
            androidId
        } else {
            // 优先读取已保存的ID，否则生成UUID并保存到SharedPreferences
            val prefs = context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
            // A saved ID is preferred over a new UUID, and the result is written back on each
            // fallback call, so it stays stable until the app's data is cleared.
            val uuid = prefs.getString("device_id", null) ?: UUID.randomUUID().toString()
            prefs
                .edit()
                .putString("device_id", uuid)
                .apply()
            uuid
        }
    }
}
