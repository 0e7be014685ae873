/*
 * Keeps the login session between launches in one private SharedPreferences file. The user is
 * stored as Gson JSON, and the PIN and remembered email and password as plain strings. Each
 * activation key and its flag sit under a prefix plus the user id. Every accessor reads prefs, so
 * init must run first; before that, any call throws UninitializedPropertyAccessException. Writes
 * use apply, so reads see them at once.
 */
package com.example.noise_library.api

import android.content.Context
import android.content.SharedPreferences
import com.example.noise_library.model.User
import com.google.gson.Gson

/**
 * The saved session in SharedPreferences: the user, the PIN, the remembered credentials and the
 * activation keys per user id. App.onCreate calls init before any screen reads it.
 */
object SessionManager {
    private const val PREFS_NAME = "session"
    private const val KEY_USER = "user"
    private const val KEY_PIN = "pin_code"
    private const val KEY_EMAIL = "saved_email"
    private const val KEY_PASSWORD = "saved_password"
    /**
     * Prefix only: the user id is appended, so id 42 is stored under activation_key_42 and
     * key_activated_42, and different ids never share an entry.
     */
    private const val KEY_ACTIVATION_KEY = "activation_key_"
    private const val KEY_KEY_ACTIVATED = "key_activated_"

    private lateinit var prefs: SharedPreferences
    private val gson = Gson()

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun saveUser(user: User) {
        prefs.edit().putString(KEY_USER, gson.toJson(user)).apply()
    }

    fun updateUser(user: User) = saveUser(user)

    /**
     * Null when no user is saved; otherwise the JSON written by saveUser is parsed back into a
     * User.
     */
    fun getUser(): User? = prefs.getString(KEY_USER, null)?.let { gson.fromJson(it, User::class.java) }

    /**
     * False when no user is saved.
     */
    fun isUserActivated(): Boolean = getUser()?.isKeyActivated() == true

    /**
     * The token of the running session, the one ApiClient sends.
     */
    fun getToken(): String? = ApiClient.getAuthToken()

    fun savePin(pin: String) {
        prefs.edit().putString(KEY_PIN, pin).apply()
    }

    fun getPin(): String? = prefs.getString(KEY_PIN, null)

    val isPinSet: Boolean
        get() = getPin() != null

    fun saveCredentials(email: String, password: String) {
        prefs.edit().putString(KEY_EMAIL, email).putString(KEY_PASSWORD, password).apply()
    }

    fun clearCredentials() {
        prefs.edit().remove(KEY_EMAIL).remove(KEY_PASSWORD).apply()
    }

    fun getSavedEmail(): String? = prefs.getString(KEY_EMAIL, null)

    fun getSavedPassword(): String? = prefs.getString(KEY_PASSWORD, null)

    /**
     * Needs both values; after clearCredentials both reads return null, so this is false.
     */
    val isRememberCredentials: Boolean
        get() = getSavedEmail() != null && getSavedPassword() != null

    fun saveActivationKey(userId: String, key: String, activated: Boolean) {
        prefs.edit()
            .putString(KEY_ACTIVATION_KEY + userId, key)
            .putBoolean(KEY_KEY_ACTIVATED + userId, activated)
            .apply()
    }

    fun getActivationKey(userId: String): String? = prefs.getString(KEY_ACTIVATION_KEY + userId, null)

    fun isKeyActivated(userId: String): Boolean = prefs.getBoolean(KEY_KEY_ACTIVATED + userId, false)

    fun clearActivationKey(userId: String) {
        prefs.edit().remove(KEY_ACTIVATION_KEY + userId).remove(KEY_KEY_ACTIVATED + userId).apply()
    }

    /**
     * Forgets everything saved: user, PIN, credentials and activation keys.
     */
    fun clearSession() {
        prefs.edit().clear().apply()
    }
}
