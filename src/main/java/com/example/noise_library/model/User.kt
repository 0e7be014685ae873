package com.example.noise_library.model

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * lastUploadTimestamp and isOldKey have no SerializedName, so their camelCase names are the keys.
 */
data class User(
    val id: String,
    val name: String,
    val email: String,
    @SerializedName("profile_image") val profileImage: String? = null,
    @SerializedName("is_admin")
    @JsonAdapter(BooleanAdapter::class)
    val isAdmin: Boolean = false,
    val lastUploadTimestamp: Long = 0,
    @SerializedName("activation_key") val activationKey: String? = null,
    @SerializedName("is_key_activated")
    @JsonAdapter(BooleanAdapter::class)
    private val _isKeyActivated: Boolean = false,
    val isOldKey: Boolean = false  // Признак ключа старой версии
) {
    // Константа для кулдауна
    companion object {
        /**
         * 3,600,000 = 60 × 60 × 1000 ms; it is compared against a Long difference.
         */
        const val UPLOAD_COOLDOWN = 3600000 // 1 час в миллисекундах
    }

    // Проверка возможности загрузки
    fun canUpload(): Boolean {
        return if (isAdmin) {
            // Админ всегда может загружать
            true
        } else {
            // Обычный пользователь проверяет кулдаун
            val timeSinceLastUpload = System.currentTimeMillis() - lastUploadTimestamp
            // With the default timestamp of 0 a first upload always passes; a timestamp ahead of
            // the clock gives a negative gap and blocks.
            timeSinceLastUpload >= UPLOAD_COOLDOWN
        }
    }

    // Метод для определения роли
    fun getRole(): String {
        return if (isAdmin) "Администратор" else "Пользователь"
    }

    // Проверка активации ключа
    fun isKeyActivated(): Boolean {
        return _isKeyActivated
    }
}
