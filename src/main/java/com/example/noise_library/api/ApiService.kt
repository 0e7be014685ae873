/*
 * Declares the backend endpoints as Retrofit suspend functions, with paths resolved against the
 * base URL of whichever client creates the service. Form-encoded POSTs send their arguments as
 * fields, GETs pass ids as query parameters, and uploadAudio sends multipart parts. Each call
 * returns a Response, so an HTTP error status arrives as a result to check with isSuccessful.
 * Network failures still throw.
 */
package com.example.noise_library.api

import com.example.noise_library.model.ApiResponse
import com.example.noise_library.model.AudioFile
import com.example.noise_library.model.ChatMessage
import com.example.noise_library.model.LoginResponse
import com.example.noise_library.model.User
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface ApiService {
    @FormUrlEncoded
    @POST("auth/login.php")
    suspend fun login(
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("pin_code") pinCode: String? = null
    ): Response<LoginResponse>

    @FormUrlEncoded
    @POST("auth/register.php")
    suspend fun register(
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("name") name: String,
        @Field("pin_code") pinCode: String? = null,
        @Field("device_id") deviceId: String
    ): Response<LoginResponse>

    @GET("users/user.php")
    suspend fun getUser(@Query("id") userId: String): Response<User>

    /**
     * Sends no parameters, so the server can tell which session to end only from the client's
     * Authorization header.
     */
    @POST("auth/logout.php")
    suspend fun logout(): Response<Unit>
    
    @FormUrlEncoded
    @POST("auth/activate_key.php")
    suspend fun activateKey(@Field("activation_key") activationKey: String): Response<User>

    @FormUrlEncoded
    @POST("auth/update_pin.php")
    suspend fun updatePinCode(@Field("pin_code") pinCode: String): Response<User>

    /**
     * Only the non-null arguments are sent, which lets a caller change one attribute. For example,
     * passing only name updates just the name, and isAdmin is sent as true or false.
     */
    @FormUrlEncoded
    @POST("users/update_user.php")
    suspend fun updateUser(
        @Field("user_id") userId: String,
        @Field("name") name: String? = null,
        @Field("email") email: String? = null,
        @Field("is_admin") isAdmin: Boolean? = null
    ): Response<User>

    @GET("audio/list.php")
    suspend fun getAudioFiles(): Response<ApiResponse<List<AudioFile>>>

    /**
     * The raw body is returned undecoded, and the caller must read or close it to release the
     * connection.
     */
    @GET("audio/download.php")
    suspend fun downloadAudio(@Query("id") audioId: String): Response<ResponseBody>

    @FormUrlEncoded
    @POST("audio/increment_downloads.php")
    suspend fun incrementDownloads(@Field("id") audioId: String): Response<Unit>

    @Multipart
    @POST("audio/upload.php")
    suspend fun uploadAudio(
        @Part title: MultipartBody.Part,
        @Part description: MultipartBody.Part,
        @Part audio: MultipartBody.Part
    ): Response<AudioFile>

    @FormUrlEncoded
    @POST("audio/approve.php")
    suspend fun approveAudio(@Field("id") audioId: String): Response<Unit>

    @FormUrlEncoded
    @POST("chat/send_message.php")
    suspend fun sendMessage(
        @Field("chatId") chatId: String,
        @Field("message") message: String
    ): Response<ApiResponse<ChatMessage>>

    @GET("chat/messages.php")
    suspend fun getMessages(
        @Query("chatId") chatId: String
    ): Response<ApiResponse<List<ChatMessage>>>
}
