/*
 * Tests call ApiRepository and RetrofitClient directly against the stub backend, passing each call
 * through onMain and unwrapping its Result with getOrThrow, isFailure or exceptionOrNull. The
 * assertions rely on seeded data: three listed tracks plus a pending track 4, and an admin and a
 * user account with fixed passwords and PINs.
 */
package com.example.noise_library

import android.os.Environment
import com.example.noise_library.api.ApiClient
import com.example.noise_library.api.RetrofitClient
import com.example.noise_library.repository.ApiRepository
import com.example.noise_library.repository.downloadAudioFile
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The repository's calls that no screen makes, against the backend replacement. */
@RunWith(AppTestRunner::class)
class ApiCallsTest {
    private val repository = ApiRepository()
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, so no token carries over and each test logs in itself.
     */
    @Before
    fun noToken() = ApiClient.clearAuthToken()

    /**
     * Throws on a failed login, so a wrong seed account fails the test at once.
     */
    private fun logIn(email: String, password: String, pin: String) =
        onMain { repository.login(email, password, pin) }.getOrThrow().user

    @Test
    fun logoutEndsTheTokensSession() {
        val user = logIn("admin@noise.example", "admin123", "1234")
        assertEquals("Администратор", onMain { repository.getUser(user.id) }.getOrThrow().name)
        onMain { repository.logout() }.getOrThrow()
        // After logout the same request is refused, and the failure message must contain 401, the
        // HTTP unauthorized status.
        assertTrue(onMain { repository.getUser(user.id) }.exceptionOrNull()!!.message!!.contains("401"))
    }

    @Test
    fun onlyAnAdminApprovesAPendingTrack() {
        logIn("user@noise.example", "user123", "5678")
        // The plain user's approval must fail. The admin login then replaces the session, and
        // approving track 4 raises the listed count from 3 to 4.
        assertTrue(onMain { repository.approveAudio("4") }.isFailure)
        logIn("admin@noise.example", "admin123", "1234")
        onMain { repository.approveAudio("4") }.getOrThrow()
        assertEquals(4, onMain { repository.getAudioFiles() }.getOrThrow().size)
    }

    @Test
    fun chatMessagesAreSentAndRead() {
        val user = logIn("user@noise.example", "user123", "5678")
        val sent = onMain { repository.sendMessage("support", "Здравствуйте!") }.getOrThrow()
        // No sender is passed, so the sender id has to come from the logged-in session.
        assertEquals(user.id, sent.senderId)
        val messages = onMain { repository.getMessages("support") }.getOrThrow()
        assertEquals(listOf("Здравствуйте!"), messages.map { it.message })
    }

    @Test
    fun updateUserChangesTheUserOnTheServer() {
        val user = logIn("user@noise.example", "user123", "5678")
        assertEquals("Иван", onMain { repository.updateUser(user.id, name = "Иван") }.getOrThrow().name)
        assertEquals("Иван", onMain { repository.getUser(user.id) }.getOrThrow().name)
        // Renaming oneself succeeds and is read back from the server; raising oneself to admin
        // must not succeed.
        assertFalse(onMain { repository.updateUser(user.id, isAdmin = true) }.isSuccess)
    }

    @Test
    fun downloadsGoToTheCacheOrToDownloadsWhereTheyCount() {
        logIn("user@noise.example", "user123", "5678")
        val track = onMain { repository.getAudioFiles() }.getOrThrow().first()
        // The stub's seed file for the first track, compared byte for byte with both copies.
        val seed = File(System.getProperty("noise.stubDataDir"), "uploads/audio/rain.wav").readBytes()
        val cached = onMain { repository.downloadAudio(track, context) }.getOrThrow()
        // downloadAudio writes into the app cache. downloadAudioFile writes "title.mp3" into
        // public Downloads and raises the server's count by one.
        assertEquals(context.cacheDir, cached.parentFile)
        assertTrue(cached.readBytes().contentEquals(seed))

        val saved = onMain { repository.downloadAudioFile(track, context) }.getOrThrow()
        assertEquals(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Шум дождя.mp3"), saved)
        assertTrue(saved.readBytes().contentEquals(seed))
        assertEquals(track.downloads + 1, onMain { repository.getAudioFiles() }.getOrThrow().first().downloads)
    }

    @Test
    fun retrofitClientCarriesTheSessionsToken() {
        val user = logIn("user@noise.example", "user123", "5678")
        assertEquals(3, onMain { RetrofitClient.apiService.getAudioFiles() }.body()!!.data.size)
        // Goes straight through the Retrofit service; the user fetch passes only with the login's
        // token, since the logout test shows it is refused with 401 without one.
        assertEquals(user.email, onMain { RetrofitClient.apiService.getUser(user.id) }.body()!!.email)
    }
}
