/*
 * Fetches a JSON update descriptor from the server, decides whether its version is newer than the
 * installed one, and streams the APK it points to into the public Downloads directory.
 * checkForUpdates reads the installed version name, requests the descriptor and packs the result
 * into UpdateInfo; downloadUpdate takes that UpdateInfo but reads only its downloadUrl. Both
 * suspend functions run blocking OkHttp calls on Dispatchers.IO through one shared client. Any
 * failure in either function reaches the caller as an IOException, after being logged under the
 * tag "AppUpdater".
 */
package com.example.noise_library.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.util.Log
import com.example.noise_library.api.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class AppUpdater(private val context: Context) {
    companion object {
        /**
         * The path is appended directly to BASE_URL, so any separating slash has to come from
         * BASE_URL itself.
         */
        private val UPDATE_CHECK_URL = "${ApiClient.BASE_URL}downloads/update_info.json"
        private const val DOWNLOAD_DIRECTORY = "downloads"
    }
    
    /**
     * One client is reused by both the update check and the download.
     */
    private val client = OkHttpClient()
    
    /**
     * hasUpdate is computed locally by comparing versions; all other fields come from the
     * descriptor, with defaults when a key is missing.
     */
    data class UpdateInfo(
        val hasUpdate: Boolean,
        val latestVersion: String,
        val downloadUrl: String,
        val changelog: String,
        val fileSize: Long,
        val critical: Boolean
    )
    
    /**
     * Every exception, including the ones thrown inside on purpose, is caught at the end and
     * rethrown as an IOException whose message is prefixed with a generic error text.
     */
    suspend fun checkForUpdates(): UpdateInfo = withContext(Dispatchers.IO) {
        try {
            val currentVersion = getCurrentVersion()
            
            Log.d("AppUpdater", "Текущая версия: $currentVersion")
            Log.d("AppUpdater", "Проверяем обновления по URL: $UPDATE_CHECK_URL")
            
            val request = Request.Builder()
                .url(UPDATE_CHECK_URL)
                .addHeader("User-Agent", "NoiseLibrary-Android/${currentVersion}")
                .addHeader("Device-SDK", Build.VERSION.SDK_INT.toString())
                .build()
            
            // use closes the response even when one of the throws below fires.
            client.newCall(request).execute().use { response ->
                Log.d("AppUpdater", "Код ответа: ${response.code}")
                
                if (!response.isSuccessful) {
                    // The error body is read here only for logging, because the function throws
                    // right after.
                    Log.e("AppUpdater", "Ошибка ответа: ${response.body?.string()}")
                    throw IOException("Ошибка сервера: ${response.code}")
                }
                
                val responseText = response.body?.string()
                Log.d("AppUpdater", "Ответ сервера: $responseText")
                
                // A null body becomes an empty object, so every field takes its default and
                // hasUpdate ends up false.
                val json = JSONObject(responseText ?: "{}")
                
                // Проверяем, не пришла ли ошибка от сервера
                if (json.has("error")) {
                    // The server can report a failure in a successful response by sending an error
                    // key.
                    throw IOException(json.getString("error"))
                }
                
                // Without latest_version the current version is used, so the comparison gives 0
                // and no update is reported.
                val latestVersion = json.optString("latest_version", currentVersion)
                val hasUpdate = compareVersions(currentVersion, latestVersion) < 0
                
                val updateInfo = UpdateInfo(
                    hasUpdate = hasUpdate,
                    latestVersion = latestVersion,
                    downloadUrl = json.optString("download_url", ""),
                    changelog = json.optString("changelog", ""),
                    fileSize = json.optLong("file_size", 0),
                    critical = json.optBoolean("critical", false)
                )
                
                Log.d("AppUpdater", "Текущая версия: $currentVersion, Последняя версия: $latestVersion, Есть обновление: $hasUpdate")
                
                return@withContext updateInfo
            }
        } catch (e: Exception) {
            Log.e("AppUpdater", "Ошибка при проверке обновлений", e)
            throw IOException("Ошибка при проверке обновлений: ${e.message}")
        }
    }
    
    /**
     * Compares dot-separated numeric parts from left to right and returns -1, 0 or 1. For example,
     * "1.2" against "1.10" compares 2 with 10 and returns -1. Missing or non-numeric parts count
     * as 0, so "1.0" equals "1.0.0", and "2-beta" is read as 0.
     */
    private fun compareVersions(version1: String, version2: String): Int {
        val parts1 = version1.split(".")
        val parts2 = version2.split(".")
        
        for (i in 0 until maxOf(parts1.size, parts2.size)) {
            val num1 = parts1.getOrNull(i)?.toIntOrNull() ?: 0
            val num2 = parts2.getOrNull(i)?.toIntOrNull() ?: 0
            
            if (num1 < num2) return -1
            if (num1 > num2) return 1
        }
        
        return 0
    }
    
    /**
     * Reports progress as a whole percentage through onProgress on the IO thread, and returns the
     * finished file.
     */
    suspend fun downloadUpdate(updateInfo: UpdateInfo, onProgress: (Int) -> Unit): File = withContext(Dispatchers.IO) {
        try {
            Log.d("AppUpdater", "Начало загрузки обновления с URL: ${updateInfo.downloadUrl}")
            
            if (updateInfo.downloadUrl.isEmpty()) {
                throw IOException("URL для загрузки обновления пустой")
            }

            // This is the shared public Downloads folder, so the write-permission check below can
            // fail depending on storage permissions.
            val downloadsDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
            ) ?: throw IOException("Не удалось получить доступ к директории загрузок")
            
            Log.d("AppUpdater", "Директория загрузки: ${downloadsDir.absolutePath}")
            
            if (!downloadsDir.exists()) {
                if (!downloadsDir.mkdirs()) {
                    throw IOException("Не удалось создать директорию: ${downloadsDir.absolutePath}")
                }
            }
            
            if (!downloadsDir.canWrite()) {
                throw IOException("Нет прав на запись в директорию: ${downloadsDir.absolutePath}")
            }
            
            val apkFile = File(downloadsDir, "app-update.apk")
            Log.d("AppUpdater", "Путь к APK файлу: ${apkFile.absolutePath}")
            
            // If an old file cannot be removed, the function stops before making any network
            // request.
            if (apkFile.exists()) {
                if (!apkFile.delete()) {
                    throw IOException("Не удалось удалить существующий файл обновления")
                }
            }
            
            val request = Request.Builder()
                .url(updateInfo.downloadUrl)
                .build()
            
            client.newCall(request).execute().use { response ->
                Log.d("AppUpdater", "Код ответа при загрузке: ${response.code}")
                
                if (!response.isSuccessful) {
                    throw IOException("Ошибка загрузки: ${response.code} ${response.message}")
                }
                
                val body = response.body ?: throw IOException("Пустой ответ от сервера")
                val contentLength = body.contentLength()
                Log.d("AppUpdater", "Размер файла: $contentLength байт")
                
                // An unknown length, which OkHttp reports as -1, is rejected as well, because the
                // percentage below divides by it.
                if (contentLength <= 0) {
                    throw IOException("Некорректный размер файла: $contentLength")
                }
                
                try {
                    FileOutputStream(apkFile).use { output ->
                        body.byteStream().use { input ->
                            val buffer = ByteArray(8192)
                            var bytesRead: Long = 0
                            var count: Int
                            while (input.read(buffer).also { count = it } != -1) {
                                output.write(buffer, 0, count)
                                bytesRead += count
                                // For example, after 8192 of 20000 bytes the value is 40.96,
                                // truncated to 40.
                                val progress = (bytesRead.toDouble() / contentLength * 100).toInt()
                                onProgress(progress)
                            }
                            output.flush()
                        }
                    }
                    
                    // An empty file here means no bytes were received even though the stream
                    // closed normally.
                    if (!apkFile.exists() || apkFile.length() == 0L) {
                        throw IOException("Файл не был загружен корректно")
                    }
                    
                    Log.d("AppUpdater", "Файл успешно загружен: ${apkFile.length()} байт")
                    return@withContext apkFile
                } catch (e: Exception) {
                    // A partial file is removed so that a broken APK is not left in Downloads.
                    if (apkFile.exists()) {
                        apkFile.delete()
                    }
                    // This IOException is caught again by the outer handler, so the final message
                    // is wrapped a second time.
                    throw IOException("Ошибка при сохранении файла: ${e.message}", e)
                }
            }
        } catch (e: Exception) {
            Log.e("AppUpdater", "Ошибка при загрузке обновления", e)
            
            // Free space is added to the error text in megabytes with two decimals, to help tell
            // storage problems apart from network ones.
            val freeSpace = try {
                val stat = Environment.getExternalStorageDirectory().freeSpace
                "Свободно места: ${String.format("%.2f", stat.toDouble() / (1024 * 1024))} MB"
            } catch (e: Exception) {
                "Не удалось определить свободное место"
            }
            
            throw IOException("Ошибка при загрузке обновления: ${e.message}\n$freeSpace", e)
        }
    }
    
    /**
     * On API 33 and above the PackageInfoFlags overload is used, and older devices use the int
     * flags overload. If the lookup throws, "1.0.0" is used both in the User-Agent header and in
     * the version comparison.
     */
    private fun getCurrentVersion(): String {
        return try {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            packageInfo.versionName
        } catch (e: Exception) {
            e.printStackTrace()
            "1.0.0" // Fallback версия
        }
    }
}
