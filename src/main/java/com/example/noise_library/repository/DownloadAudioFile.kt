/*
 * Downloads one audio file through an authorised HTTP request, saves it in the public Downloads
 * folder as an mp3 named after its title, and asks the media scanner to index it. The request is
 * built first. Failed, HTML or bodyless responses are then turned away before anything is written.
 * After that come the copy, the scan on the main thread and a download counter update that only
 * logs its own failures. Every outcome is returned as a Result instead of being thrown.
 */
package com.example.noise_library.repository

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment
import android.util.Log
import com.example.noise_library.api.ApiClient
import com.example.noise_library.model.AudioFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream

/**
 * Uses the receiver's baseUrl, client and apiService. execute() blocks whatever thread this runs
 * on, and only the scan switches dispatcher.
 */
internal suspend fun ApiRepository.downloadAudioFile(
    audioFile: AudioFile,
    context: Context
): Result<File> = try {
    Log.d("ApiRepository", "Starting download for audio file: ${audioFile.id}")
    
    // Получаем URL для скачивания
    val downloadUrl = ApiRepository.getDownloadUrl(baseUrl, audioFile.id)
    Log.d("ApiRepository", "Download URL: $downloadUrl")
    
    // Создаем запрос с дополнительными заголовками
    val request = Request.Builder()
        .url(downloadUrl)
        .addHeader("Authorization", "Bearer ${ApiClient.getAuthToken()}")
        .addHeader("Accept", "*/*")
        .addHeader("User-Agent", "NoiseLibrary-Android")
        .build()
        
    // Только имена заголовков, чтобы токен не попадал в лог
    Log.d("ApiRepository", "Making download request with headers: ${request.headers.names()}")
    
    // use closes the response on every path, including each return@use. The value of this block
    // becomes the function's Result.
    client.newCall(request).execute().use { response ->
        Log.d("ApiRepository", "Download response code: ${response.code}")
        Log.d("ApiRepository", "Download response headers: ${response.headers}")
        
        if (!response.isSuccessful) {
            // Reading the body consumes it. If there is no body, the log shows "null".
            val errorBody = response.body?.string()
            Log.e("ApiRepository", "Download failed with code ${response.code}: $errorBody")
            
            return@use Result.failure(
                Exception(when (response.code) {
                    401 -> "Ошибка авторизации. Попробуйте перезайти в приложение."
                    403 -> "Доступ запрещен. Возможно, файл не одобрен администратором."
                    404 -> "Файл не найден на сервере. URL: $downloadUrl"
                    else -> "Ошибка при скачивании файла (${response.code}): $errorBody"
                })
            )
        }
        
        // Проверяем тип контента
        val contentType = response.header("Content-Type")
        // Only the prefix is checked, so "text/html; charset=utf-8" is rejected too. A missing
        // Content-Type header gives null and passes.
        if (contentType?.startsWith("text/html") == true) {
            Log.e("ApiRepository", "Server returned HTML instead of audio file")
            return@use Result.failure(
                Exception("Сервер вернул HTML вместо аудио файла. Возможно, неправильный URL.")
            )
        }
        
        val responseBody = response.body
        if (responseBody == null) {
            Log.e("ApiRepository", "Response body is null")
            return@use Result.failure(
                Exception("Пустой ответ от сервера")
            )
        }
        
        // Подготавливаем имя файла (убираем запрещенные символы)
        val sanitizedFilename = audioFile.title
            .replace(Regex("[\\\\/:*?\"<>|]"), "_") // Заменяем запрещенные символы на _
            .replace(Regex("\\s+"), " ") // Заменяем множественные пробелы на один
            .trim()
        
        // For example, the title "a/b:  c " becomes "a_b_  c " after the character replacement,
        // "a_b_ c " after collapsing spaces, and "a_b_ c" after trim.
        Log.d("ApiRepository", "Sanitized filename: $sanitizedFilename")
        
        // Получаем директорию для сохранения
        val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (!downloadsDir.exists()) {
            downloadsDir.mkdirs()
        }
        
        // FileOutputStream truncates an existing file, so a second download with the same title
        // overwrites the first.
        val file = File(downloadsDir, "$sanitizedFilename.mp3")
        
        try {
            FileOutputStream(file).use { outputStream ->
                responseBody.byteStream().use { inputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
            
            // Сканируем файл, чтобы он появился в медиатеке
            withContext(Dispatchers.Main) {
                // The completion callback does nothing, so the function returns without waiting
                // for indexing to finish.
                MediaScannerConnection.scanFile(
                    context,
                    arrayOf(file.absolutePath),
                    null
                ) { _, _ -> }
            }
            
        } catch (e: Exception) {
            // Covers failures in both the copy and the scan, so a scan error also deletes the
            // fully written file.
            Log.e("ApiRepository", "Error saving file", e)
            // A copy cut off midway leaves no truncated file under the real name.
            file.delete()
            return@use Result.failure(
                Exception("Ошибка при сохранении файла: ${e.message}")
            )
        }
        
        // Увеличиваем счетчик скачиваний
        try {
            // This runs only after the file is saved. A failed or throwing counter call is logged
            // but does not change the successful result.
            val countResponse = apiService.incrementDownloads(audioFile.id)
            if (!countResponse.isSuccessful) {
                Log.e("ApiRepository", "Failed to increment downloads: ${countResponse.code()}")
            }
        } catch (e: Exception) {
            Log.e("ApiRepository", "Error incrementing downloads", e)
        }
        
        Log.d("ApiRepository", "Download completed successfully to: ${file.absolutePath}")
        Result.success(file)
    }
    
} catch (e: Exception) {
    // Catches exceptions from execute(), such as connection failures, and anything else outside
    // the inner try blocks, then wraps the message.
    Log.e("ApiRepository", "Network error while downloading file", e)
    Result.failure(Exception("Ошибка сети: ${e.message}"))
}
