package com.example.noise_library

import android.content.Context
import android.content.SharedPreferences
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import java.lang.ref.WeakReference

/**
 * The preferences come from the first getInstance call's context; the activity is the latest
 * one handed to getInstance, held weakly so that a destroyed activity is not kept.
 */
class RestrictionManager private constructor(context: Context) {
    
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Null when no FragmentActivity was handed in (or it is gone); then showActivationDialog does nothing.
     */
    private var activityRef = WeakReference(context as? FragmentActivity)
    private val activity: FragmentActivity? get() = activityRef.get()
    
    companion object {
        private const val PREFS_NAME = "RestrictionPrefs"
        private const val KEY_DOWNLOAD_COUNT = "download_count"
        private const val MAX_DOWNLOADS = 2
        private const val MAX_PLAY_TIME = 10000L // 10 секунд в миллисекундах

        @Volatile
        private var instance: RestrictionManager? = null

        fun getInstance(context: Context): RestrictionManager {
            return (instance ?: synchronized(this) {
                instance ?: RestrictionManager(context).also { instance = it }
            }).also { manager -> (context as? FragmentActivity)?.let { manager.activityRef = WeakReference(it) } }
        }
    }

    fun canDownload(): Boolean {
        // A missing key counts as 0, so counts 0 and 1 allow a download and 2 or more do not.
        return prefs.getInt(KEY_DOWNLOAD_COUNT, 0) < MAX_DOWNLOADS
    }

    fun incrementDownloadCount() {
        val count = prefs.getInt(KEY_DOWNLOAD_COUNT, 0)
        // apply() writes to disk asynchronously, but the in-memory value is updated at once for
        // the next read.
        prefs.edit().putInt(KEY_DOWNLOAD_COUNT, count + 1).apply()
    }

    fun getMaxPlayTime(): Long {
        return MAX_PLAY_TIME
    }

    /**
     * Both buttons navigate through the nav host. If the fragment is missing or not a
     * NavHostFragment, the dialog just closes.
     */
    fun showActivationDialog() {
        activity?.let { activity ->
            ActivationDialog.show(
                context = activity,
                onActivate = {
                    // Навигация на страницу профиля для активации
                    val navHostFragment = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as? NavHostFragment
                    navHostFragment?.navController?.navigate(R.id.navigation_profile)
                },
                onCancel = {
                    // Переход на главный экран
                    val navHostFragment = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as? NavHostFragment
                    navHostFragment?.navController?.navigate(R.id.navigation_home)
                }
            )
        }
    }
}
