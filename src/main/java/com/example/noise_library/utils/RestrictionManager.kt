/*
 * Limits downloads for users without an activated key and supplies the preview length, keeping the
 * download count and last reset time in private SharedPreferences. One instance per process is
 * built lazily with double-checked locking. Every count read first resets the count if more than
 * 24 hours have passed since the last reset, so the window runs from that reset rather than from
 * midnight. Activated users bypass the count entirely.
 */
package com.example.noise_library.utils

import android.content.Context
import android.content.SharedPreferences
import com.example.noise_library.model.User

class RestrictionManager private constructor(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private var currentUser: User? = null

    companion object {
        private const val PREFS_NAME = "RestrictionManager"
        private const val KEY_DOWNLOAD_COUNT = "download_count"
        private const val KEY_LAST_RESET_DATE = "last_reset_date"

        // 常量定义
        private const val MAX_PREVIEW_DURATION = 10000L  // 10秒预览限制
        private const val MAX_DOWNLOADS = 2  // 最大下载次数

        @Volatile
        private var instance: RestrictionManager? = null

        fun getInstance(context: Context): RestrictionManager {
            return instance ?: synchronized(this) {
                // The application context is stored rather than the caller's, so the singleton
                // does not keep an Activity alive.
                instance ?: RestrictionManager(context.applicationContext).also { instance = it }
            }
        }
    }

    fun setUser(user: User?) {
        this.currentUser = user
        // A null user also zeroes the stored count and restarts the 24-hour window.
        if (user == null) {
            // 用户登出时重置下载计数
            resetDownloadCount()
        }
    }

    fun canDownload(): Boolean {
        if (currentUser?.isKeyActivated() == true) return true
        // With MAX_DOWNLOADS at 2, counts 0 and 1 allow a download and count 2 refuses until the
        // window resets.
        return getCurrentDownloadCount() < MAX_DOWNLOADS
    }

    fun incrementDownloadCount() {
        // Activated users are never counted, so their stored count stays where it was.
        if (currentUser?.isKeyActivated() == true) return

        val currentCount = getCurrentDownloadCount()
        prefs.edit().putInt(KEY_DOWNLOAD_COUNT, currentCount + 1).apply()
    }

    fun getMaxPreviewDuration(): Long = if (currentUser?.isKeyActivated() == true) Long.MAX_VALUE else MAX_PREVIEW_DURATION

    // 私有辅助方法
    private fun getCurrentDownloadCount(): Int {
        checkAndResetDailyCount()
        return prefs.getInt(KEY_DOWNLOAD_COUNT, 0)
    }

    private fun checkAndResetDailyCount() {
        // The default of 0 means the first read on a fresh install always resets, which stamps the
        // current time.
        val lastResetDate = prefs.getLong(KEY_LAST_RESET_DATE, 0)
        val currentTime = System.currentTimeMillis()

        // 检查是否是新的一天（24小时 = 86400000毫秒）
        if (currentTime - lastResetDate > 24 * 60 * 60 * 1000) {
            resetDownloadCount()
        }
    }

    private fun resetDownloadCount() {
        prefs.edit()
            .putInt(KEY_DOWNLOAD_COUNT, 0)
            .putLong(KEY_LAST_RESET_DATE, System.currentTimeMillis())
            .apply()
    }

    // 获取当前已下载次数
    fun getDownloadCount(): Int {
        return getCurrentDownloadCount()
    }

    // 获取最大下载次数
    fun getMaxDownloads(): Int = MAX_DOWNLOADS

    // 检查用户是否已激活
    fun isUserActivated(): Boolean = currentUser?.isKeyActivated() == true
}
