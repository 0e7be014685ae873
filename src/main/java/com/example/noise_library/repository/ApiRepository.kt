/*
 * Wraps the app's backend calls for sign-up, login, audio, chat and user data in suspend functions
 * that return Result values instead of throwing. Most methods call ApiClient.apiService, check the
 * HTTP status, unwrap the body, and turn each failure into an Exception whose message is either
 * user-facing text or the sentinel "NEED_PIN_CODE" that callers can compare against. The auth
 * token lives in ApiClient: login sets it and logout clears it, while login also reads
 * SessionManager.isPinSet before contacting the server. Uploads stage the picked file in the cache
 * directory first, and downloads skip apiService and use a separate OkHttp client. Only register,
 * login and updatePinCode rethrow coroutine cancellation; every other failure comes back as
 * Result.failure.
 */
package com.example.noise_library.repository

import android.content.Context
import android.net.Uri
import android.util.Log

import com.example.noise_library.api.ApiClient
import com.example.noise_library.api.SessionManager
import com.example.noise_library.model.AudioFile
import com.example.noise_library.model.ChatMessage
import com.example.noise_library.model.LoginResponse
import com.example.noise_library.model.User

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

import org.json.JSONObject

/**
 * Each instance reads apiService and BASE_URL from ApiClient when it is constructed, but builds
 * its own OkHttpClient.
 */
class ApiRepository {
    internal val apiService = ApiClient.apiService
    /**
     * In this class only downloadAudio uses this client, for a plain GET that does not go through
     * apiService.
     */
    internal val client = OkHttpClient()
    /**
     * In this class only downloadAudio uses this value, to build the download URL.
     */
    internal val baseUrl = ApiClient.BASE_URL

    companion object {
        /**
         * Turns a stored audio path into a full URL in one of three ways, depending on whether it
         * is absolute and already points into uploads/audio.
         */
        fun getAudioFileUrl(baseUrl: String, audioUrl: String): String {
            // A relative value such as "files/a.mp3" keeps only "a.mp3" and becomes baseUrl plus
            // "uploads/audio/a.mp3". No separator is inserted, so baseUrl must already end with a
            // slash.
            return if (!audioUrl.startsWith("http")) {
                val filename = audioUrl.substringAfterLast("/")
                "${baseUrl}uploads/audio/$filename"
            } else if (!audioUrl.contains("/uploads/audio/")) {
                val filename = audioUrl.substringAfterLast("/")
                // For an absolute URL ending ".../files/a.mp3", this gives
                // ".../files/uploads/audio/a.mp3". replace swaps every occurrence of the filename,
                // not only the last path segment.
                audioUrl.replace(filename, "uploads/audio/$filename")
            } else {
                audioUrl
            }
        }

        /**
         * Unlike getAudioFileUrl, this adds its own "/" after baseUrl. For example, id "42" gives
         * baseUrl + "/audio/download.php?id=42", and the id is inserted without URL encoding.
         */
        fun getDownloadUrl(baseUrl: String, audioId: String): String {
            return "$baseUrl/audio/download.php?id=$audioId"
        }
    }

    /**
     * Registration needs a PIN. Without one it fails with "NEED_PIN_CODE" so the caller can ask
     * for it and call again.
     */
    suspend fun register(
        email: String,
        password: String,
        name: String,
        pinCode: String? = null,
        deviceId: String
    ): Result<LoginResponse> {
        return try {
            Log.d("ApiRepository", "Registering user with: name=$name, email=$email")
            // The password is masked here, but the email, name and device id are written to the
            // log as-is.
            Log.d("ApiRepository", "Request parameters: email=$email, password=******, name=$name, device_id=$deviceId")
            // This check runs before any network call, so a null pinCode never reaches the server.
            if (pinCode == null) {
                return Result.failure(Exception("NEED_PIN_CODE"))
            }
            val response = apiService.register(email, password, name, pinCode, deviceId)
            Log.d("ApiRepository", "Registration response code: ${response.code()}")
            Log.d("ApiRepository", "Registration response headers: ${response.headers()}")
            Log.d("ApiRepository", "Registration raw response: ${response.raw()}")
            if (response.isSuccessful) {
                response.body()?.let {
                    Log.d("ApiRepository", "Registration successful: ${it.user}")
                    Result.success(it)
                } ?: Result.failure(Exception("Пустой ответ от сервера"))
            } else {
                // The error body is read once into a string and reused for every check below.
                val errorBody = response.errorBody()?.string()
                Log.e("ApiRepository", "Registration failed: $errorBody")
                // The branches are checked in order, so a body that mentions both "pin_code" and
                // "email" yields NEED_PIN_CODE. The duplicate-account branches need both the field
                // name and the "already exists" phrase.
                val msg = when {
                    errorBody?.contains("pin_code") == true || errorBody?.contains("PIN") == true || errorBody?.contains("Поле 'pin_code' обязательно") == true -> {
                        // This return leaves register itself, not just the when, so the PIN
                        // sentinel skips the generic failure wrapping below.
                        return Result.failure(Exception("NEED_PIN_CODE"))
                    }
                    errorBody?.contains("email") == true && errorBody.contains("уже существует") -> "Этот email уже зарегистрирован"
                    errorBody?.contains("device_id") == true && errorBody.contains("уже существует") -> "С этого устройства уже была регистрация"
                    errorBody?.contains("ip_address") == true && errorBody.contains("уже существует") -> "С этого IP-адреса уже была регистрация"
                    errorBody?.contains("attempts") == true -> "Превышено количество попыток регистрации. Попробуйте позже"
                    errorBody?.contains("blocked") == true -> "Регистрация временно заблокирована. Попробуйте позже"
                    errorBody?.contains("PHP Error") == true || errorBody?.contains("Server error") == true -> {
                        Log.e("ApiRepository", "Server error details: $errorBody")
                        "Ошибка сервера. Пожалуйста, попробуйте позже или обратитесь в поддержку"
                    }
                    else -> try {
                        // Used when no keyword matches. It takes the JSON "error" field if there
                        // is one, and a null body parses as "{}", giving the default text. A
                        // non-JSON body throws, and the catch returns the same default text.
                        JSONObject(errorBody ?: "{}").optString("error", "Ошибка регистрации")
                    } catch (e: Exception) {
                        "Ошибка регистрации"
                    }
                }
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            // Rethrowing keeps coroutine cancellation from being turned into an ordinary
            // network-error Result.
            if (e is CancellationException) throw e
            Log.e("ApiRepository", "Registration error", e)
            // An exception message that mentions the PIN is mapped to the same sentinel as a PIN
            // error body.
            if (e.message?.contains("pin_code") == true || e.message?.contains("PIN") == true || e.message?.contains("Поле 'pin_code' обязательно") == true) {
                Result.failure(Exception("NEED_PIN_CODE"))
            } else {
                Result.failure(Exception("Ошибка сети: ${e.message}"))
            }
        }
    }

    /**
     * On success, stores the returned token through ApiClient before returning the LoginResponse.
     */
    suspend fun login(email: String, password: String, pinCode: String? = null): Result<LoginResponse> {
        return try {
            Log.d("ApiRepository", "Attempting login with email: $email")
            // When SessionManager reports that a PIN is set, a call without one fails locally and
            // sends no request.
            if (SessionManager.isPinSet && pinCode == null) {
                return Result.failure(Exception("NEED_PIN_CODE"))
            }
            val response = apiService.login(email, password, pinCode)
            Log.d("ApiRepository", "Login response code: ${response.code()}")
            Log.d("ApiRepository", "Login response headers: ${response.headers()}")
            Log.d("ApiRepository", "Login response raw: ${response.raw()}")
            // The body is logged before the status check, so a failed call logs null here.
            Log.d("ApiRepository", "Login response body: ${response.body()}")
            if (response.isSuccessful) {
                response.body()?.let {
                    Log.d("ApiRepository", "Login successful: $it")
                    Log.d("ApiRepository", "User data: ${it.user}")
                    Log.d("ApiRepository", "Is admin: ${it.user.isAdmin}")
                    // The token is stored before the success Result is returned, so it is already
                    // set when the caller receives it.
                    ApiClient.setAuthToken(it.token)
                    Result.success(it)
                } ?: run {
                    Log.e("ApiRepository", "Login response body is null")
                    Result.failure(Exception("Пустой ответ от сервера"))
                }
            } else {
                val errorBody = response.errorBody()?.string()
                Log.e("ApiRepository", "Login failed with code ${response.code()}: $errorBody")
                // The PIN check comes before the status-code check, so a 400 whose body mentions
                // the PIN still yields NEED_PIN_CODE rather than the wrong-credentials message.
                when {
                    errorBody?.contains("pin_code") == true || errorBody?.contains("PIN") == true || errorBody?.contains("Поле 'pin_code' обязательно") == true -> {
                        Result.failure(Exception("NEED_PIN_CODE"))
                    }
                    // Every remaining 400 is reported as a wrong email or password. Other codes
                    // include the code and the raw body in the message.
                    response.code() == 400 -> Result.failure(Exception("Неверный email или пароль"))
                    else -> Result.failure(Exception("Ошибка входа: ${response.code()} - $errorBody"))
                }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.e("ApiRepository", "Login network error", e)
            if (e.message?.contains("pin_code") == true || e.message?.contains("PIN") == true || e.message?.contains("Поле 'pin_code' обязательно") == true) {
                Result.failure(Exception("NEED_PIN_CODE"))
            } else {
                Result.failure(Exception("Ошибка сети: ${e.message}"))
            }
        }
    }

    /**
     * The token is cleared only when the server accepts the logout. A failed or unreachable call
     * leaves it in ApiClient.
     */
    suspend fun logout(): Result<Unit> {
        return try {
            Log.d("ApiRepository", "Attempting logout")
            val response = apiService.logout()
            if (response.isSuccessful) {
                ApiClient.clearAuthToken()
                Result.success(Unit)
            } else {
                val errorBody = response.errorBody()?.string()
                Log.e("ApiRepository", "Logout failed with code ${response.code()}: $errorBody")
                Result.failure(Exception("Ошибка выхода: ${response.code()} - $errorBody"))
            }
        } catch (e: Exception) {
            Log.e("ApiRepository", "Logout network error", e)
            Result.failure(Exception("Ошибка сети: ${e.message}"))
        }
    }

    suspend fun getAudioFiles(): Result<List<AudioFile>> {
        return try {
            Log.d("ApiRepository", "Attempting to get audio files")
            val response = apiService.getAudioFiles()
            Log.d("ApiRepository", "Audio files response code: ${response.code()}")
            Log.d("ApiRepository", "Audio files response headers: ${response.headers()}")
            Log.d("ApiRepository", "Audio files response raw: ${response.raw()}")
            if (response.isSuccessful) {
                response.body()?.let {
                    Log.d("ApiRepository", "Successfully received ${it.data.size} audio files")
                    // The response body is a wrapper, and only its data list is returned.
                    Result.success(it.data)
                } ?: run {
                    Log.e("ApiRepository", "Audio files response body is null")
                    Result.failure(Exception("Пустой ответ от сервера"))
                }
            } else {
                val errorBody = response.errorBody()?.string()
                Log.e("ApiRepository", "Failed to get audio files: $errorBody")
                Result.failure(Exception("Не удалось получить список аудио: ${response.code()} - $errorBody"))
            }
        } catch (e: Exception) {
            Log.e("ApiRepository", "Network error while getting audio files", e)
            Result.failure(Exception("Ошибка сети: ${e.message}"))
        }
    }

    /**
     * Copies the content Uri into a cache file, checks its size, then sends title, description and
     * file as a multipart request.
     */
    suspend fun uploadAudio(audioFile: Uri, title: String, description: String?): Result<AudioFile> {
        return try {
            Log.d("ApiRepository", "Starting audio upload: title=$title")
            val context = ApiClient.context
            // openInputStream can return null for some providers, and that is reported as a
            // failure without creating a temp file.
            val stream = context.contentResolver.openInputStream(audioFile)
            if (stream == null) {
                Log.e("ApiRepository", "Failed to open input stream")
                return Result.failure(Exception("Не удалось открыть файл"))
            }
            // use closes the input stream on every exit, including the early returns inside the
            // lambda, which return from uploadAudio itself.
            stream.use { inputStream ->
                val fileName = "temp_${System.currentTimeMillis()}"
                val temp = File(context.cacheDir, fileName)
                Log.d("ApiRepository", "Creating temp file at: ${temp.absolutePath}")
                // The finally block deletes the temp file whenever it still exists, whether the
                // code returns early or throws.
                try {
                    temp.outputStream().use { output ->
                        inputStream.copyTo(output)
                    }

                    Log.d("ApiRepository", "File copied to temp storage: ${temp.absolutePath}")

                    // The limit is 100 * 1024 * 1024 = 104,857,600 bytes. It is checked only after
                    // the whole file has been copied, so an oversized file is fully written before
                    // it is rejected.
                    if (temp.length() > 100 * 1024 * 1024) { // 100MB limit
                        temp.delete()
                        return Result.failure(Exception("Файл слишком большой. Максимальный размер: 100 MB"))
                    }

                    val titlePart = MultipartBody.Part.createFormData("title", title)
                    // A null description is sent as an empty form field rather than left out.
                    val descriptionPart = MultipartBody.Part.createFormData("description", description ?: "")
                    // The part is always labelled audio/mpeg, whatever the real format of the
                    // picked file.
                    val requestFile = temp.asRequestBody("audio/mpeg".toMediaType())
                    // The part's filename is the temp name (temp_ plus a timestamp), not the
                    // original file's name.
                    val part = MultipartBody.Part.createFormData("audio", temp.name, requestFile)

                    Log.d("ApiRepository", "Sending upload request to server")
                    val response = apiService.uploadAudio(titlePart, descriptionPart, part)
                    // The file is deleted once the request has finished. The finally block below
                    // handles the paths that skip this line.
                    temp.delete()

                    if (response.isSuccessful) {
                        response.body()?.let {
                            Log.d("ApiRepository", "Upload successful: ${it.id}")
                            Result.success(it)
                        } ?: run {
                            Log.e("ApiRepository", "Upload response body is null")
                            Result.failure(Exception("Пустой ответ от сервера"))
                        }
                    } else {
                        val errorBody = response.errorBody()?.string()
                        Log.e("ApiRepository", "Upload failed: $errorBody")
                        // A non-null error body is used as the exception message as-is. The status
                        // code is used only when there is no body.
                        Result.failure(Exception(errorBody ?: "Не удалось загрузить аудио: ${response.code()}"))
                    }
                } finally {
                    if (temp.exists()) {
                        temp.delete()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("ApiRepository", "Upload error", e)
            Result.failure(Exception("Ошибка при загрузке: ${e.message}"))
        }
    }

    /**
     * Only the status code decides the result, and the error body is not read.
     */
    suspend fun approveAudio(audioId: String): Result<Unit> {
        return try {
            val response = apiService.approveAudio(audioId)
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                Result.failure(Exception("Не удалось одобрить аудио: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(Exception("Ошибка сети: ${e.message}"))
        }
    }

    suspend fun getMessages(chatId: String): Result<List<ChatMessage>> {
        return try {
            val response = apiService.getMessages(chatId)
            if (response.isSuccessful) {
                response.body()?.let {
                    // As with getAudioFiles, only the wrapper's data field is returned.
                    Result.success(it.data)
                } ?: Result.failure(Exception("Пустой ответ от сервера"))
            } else {
                val errorBody = response.errorBody()?.string()
                Result.failure(Exception("Не удалось получить сообщения: ${response.code()} - $errorBody"))
            }
        } catch (e: Exception) {
            Result.failure(Exception("Ошибка сети: ${e.message}"))
        }
    }

    /**
     * Sends chatId and message text to apiService and returns the created message from the reply
     * wrapper's data field.
     */
    suspend fun sendMessage(
        chatId: String,
        message: String,
        attachment: File? = null
    ): Result<ChatMessage> {
        return try {
            val response = apiService.sendMessage(chatId, message)
            if (response.isSuccessful) {
                response.body()?.let {
                    Result.success(it.data)
                } ?: Result.failure(Exception("Пустой ответ от сервера"))
            } else {
                val errorBody = response.errorBody()?.string()
                Result.failure(Exception("Не удалось отправить сообщение: ${response.code()} - $errorBody"))
            }
        } catch (e: Exception) {
            Result.failure(Exception("Ошибка сети: ${e.message}"))
        }
    }

    /**
     * Returns the body as the User when the call succeeds, and otherwise a failure carrying the
     * status code and error body.
     */
    suspend fun getUser(userId: String): Result<User> {
        return try {
            val response = apiService.getUser(userId)
            if (response.isSuccessful) {
                response.body()?.let {
                    Result.success(it)
                } ?: Result.failure(Exception("Пустой ответ от сервера"))
            } else {
                val errorBody = response.errorBody()?.string()
                Result.failure(Exception("Не удалось получить пользователя: ${response.code()} - $errorBody"))
            }
        } catch (e: Exception) {
            Result.failure(Exception("Ошибка сети: ${e.message}"))
        }
    }

    suspend fun updateUser(
        userId: String,
        name: String? = null,
        email: String? = null,
        isAdmin: Boolean? = null
    ): Result<User> {
        return try {
            // The nullable arguments are passed to apiService unchanged. How nulls appear in the
            // request depends on that interface.
            val response = apiService.updateUser(userId, name, email, isAdmin)
            if (response.isSuccessful) {
                response.body()?.let {
                    Result.success(it)
                } ?: Result.failure(Exception("Пустой ответ от сервера"))
            } else {
                val errorBody = response.errorBody()?.string()
                Result.failure(Exception("Не удалось обновить пользователя: ${response.code()} - $errorBody"))
            }
        } catch (e: Exception) {
            Result.failure(Exception("Ошибка сети: ${e.message}"))
        }
    }

    /**
     * Checks the format locally, then sends the PIN and returns the updated User.
     */
    suspend fun updatePinCode(pinCode: String): Result<User> {
        return try {
            Log.d("ApiRepository", "Starting PIN code update")
            Log.d("ApiRepository", "PIN code length: ${pinCode.length}")
            Log.d("ApiRepository", "PIN code value: ****")
            // Logs only whether a token is present, not its value.
            Log.d("ApiRepository", "Auth token present: ${ApiClient.getAuthToken() != null}")
            
            // Проверяем формат пин-кода
            if (!pinCode.matches(Regex("\\d{4}"))) {
                // matches needs the whole string to fit, so "1234" passes while "123", "12345" and
                // "12a4" fail here without a request.
                Log.e("ApiRepository", "Invalid PIN code format")
                return Result.failure(Exception("PIN-код должен содержать ровно 4 цифры"))
            }
            
            val response = apiService.updatePinCode(pinCode)
            Log.d("ApiRepository", "PIN update response code: ${response.code()}")
            Log.d("ApiRepository", "PIN update response headers: ${response.headers()}")
            Log.d("ApiRepository", "PIN update raw response: ${response.raw()}")
            
            if (response.isSuccessful) {
                response.body()?.let {
                    Log.d("ApiRepository", "PIN update successful, user: $it")
                    Result.success(it)
                } ?: run {
                    Log.e("ApiRepository", "Empty response body")
                    Result.failure(Exception("Пустой ответ от сервера"))
                }
            } else {
                val errorBody = response.errorBody()?.string()
                Log.e("ApiRepository", "PIN update failed with code ${response.code()}: $errorBody")
                
                // Пытаемся распарсить ошибку как JSON для получения сообщения
                val errorMessage = try {
                    // For a body like {"error":"text"}, "text" becomes the message. For a null
                    // body, "{}" parses and the default unknown-error text is used.
                    val jsonObj = JSONObject(errorBody ?: "{}")
                    val message = jsonObj.optString("error", "Неизвестная ошибка")
                    Log.e("ApiRepository", "Parsed error message: $message")
                    message
                } catch (e: Exception) {
                    Log.e("ApiRepository", "Failed to parse error body", e)
                    // Reached when the body is not valid JSON. In that case the raw body text
                    // becomes the message.
                    errorBody ?: "Ошибка сохранения пин-кода: ${response.code()}"
                }
                
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so that only real failures become a network-error Result.
            if (e is CancellationException) throw e
            Log.e("ApiRepository", "Error updating PIN code", e)
            Result.failure(Exception("Ошибка сети: ${e.message}"))
        }
    }

    /**
     * Runs on Dispatchers.IO because OkHttp's execute blocks the calling thread until the response
     * arrives.
     */
    suspend fun downloadAudio(audioFile: AudioFile, context: Context): Result<File> = withContext(Dispatchers.IO) {
        try {
            val url = getDownloadUrl(baseUrl, audioFile.id)
            val request = Request.Builder().url(url).build()
            // use closes the response on every exit path, including the return@withContext
            // failures inside it.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // return@withContext ends the whole withContext block with this Result, so no
                    // file is created.
                    return@withContext Result.failure(Exception("Не удалось скачать аудио: ${response.code}"))
                }
                val body = response.body
                    ?: return@withContext Result.failure(Exception("Пустой ответ от сервера"))
                // The name depends only on the audio id, so downloading the same id again
                // overwrites the earlier cached file.
                val file = File(context.cacheDir, "audio_${audioFile.id}")
                // The whole body is streamed to disk before success is returned, and any exception
                // along the way becomes a network-error failure.
                FileOutputStream(file).use { output ->
                    body.byteStream().copyTo(output)
                }
                Result.success(file)
            }
        } catch (e: Exception) {
            Result.failure(Exception("Ошибка сети: ${e.message}"))
        }
    }
}
