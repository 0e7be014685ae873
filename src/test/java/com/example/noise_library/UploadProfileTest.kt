/*
 * Covers uploading a track, the hourly upload limit, the profile with its activation-key checks,
 * the admin badge, and leaving the profile while the server's answer is held. A file pick is faked
 * by answering the screen's ACTION_GET_CONTENT request with a file URI. After an upload the test
 * talks to the stub through ApiRepository directly. It logs in as admin, approves the track, and
 * downloads it to compare bytes. Every step runs against the stub's in-memory state, seeded with
 * the same user and admin accounts.
 */
package com.example.noise_library

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import com.example.noise_library.api.SessionManager
import com.example.noise_library.repository.ApiRepository
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.backend.BackendStub
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class UploadProfileTest {
    private fun MainActivity.pickAudio(file: File) {
        click(R.id.buttonSelectAudio)
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitUntil("the picked file") { window.decorView.text(R.id.textSelectedFile) == file.name }
    }

    @Test
    fun uploadSendsTheTrackWhichIsListedOnceAnAdminApprovesIt() {
        val activity = unlockHome("user@noise.example", "user123", "5678")
        activity.click(R.id.navigation_upload)
        activity.waitFor(R.id.navigation_upload)
        // Uploading with no file picked must stop at the choose-a-file dialog. With a file but no
        // title, it must stop at the title dialog.
        activity.click(R.id.buttonUpload)
        assertEquals("Выберите аудиофайл", waitForDialogMessage())
        // Each byte is its index cut to 8 bits, so the later download can be compared byte for
        // byte.
        val audio = File(activity.cacheDir, "storm.mp3").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        activity.pickAudio(audio)
        activity.click(R.id.buttonUpload)
        assertEquals("Введите название", waitForDialogMessage())

        activity.type(R.id.editTitle, "Гроза")
        activity.type(R.id.editDescription, "Раскаты грома")
        activity.click(R.id.buttonUpload)
        // The wait ends once SessionManager's saved user has a nonzero lastUploadTimestamp. The
        // stub also stamps its own copy of the user on upload.
        waitUntil("the upload") { SessionManager.getUser()!!.lastUploadTimestamp > 0 }
        // The selected-file label returns to its empty text after a successful upload.
        assertEquals("Файл не выбран", activity.window.decorView.text(R.id.textSelectedFile))

        val repository = ApiRepository()
        // Not listed yet, because the stub's list.php filters out unapproved tracks.
        assertFalse(onMain { repository.getAudioFiles() }.getOrThrow().any { it.title == "Гроза" })
        // The stub's approve.php refuses non-admins with 403, so the repository logs in as admin
        // first.
        onMain { repository.login("admin@noise.example", "admin123", "1234") }.getOrThrow()
        onMain { repository.approveAudio("5") }.getOrThrow()
        // single also fails if the title appears twice.
        val track = onMain { repository.getAudioFiles() }.getOrThrow().single { it.title == "Гроза" }
        val saved = onMain { repository.downloadAudio(track, activity) }.getOrThrow()
        assertTrue(saved.readBytes().contentEquals(audio.readBytes()))
    }

    @Test
    fun secondUploadWithinTheHourIsRefused() {
        val activity = unlockHome("user@noise.example", "user123", "5678")
        // An upload stamped now puts the next upload inside the hour, so the app must refuse it
        // before sending.
        SessionManager.updateUser(SessionManager.getUser()!!.copy(lastUploadTimestamp = System.currentTimeMillis()))
        activity.click(R.id.navigation_upload)
        activity.waitFor(R.id.navigation_upload)
        activity.pickAudio(File(activity.cacheDir, "storm.mp3").apply { writeBytes(ByteArray(10)) })
        activity.type(R.id.editTitle, "Гроза")
        activity.click(R.id.buttonUpload)
        assertEquals("Загружать аудио можно не чаще одного раза в час", waitForDialogMessage())
        assertTrue(SessionManager.getUser()!!.copy(isAdmin = true).canUpload()) // admins never wait
    }

    @Test
    fun profileShowsTheServersUserAndTheKeyIsCheckedThenRefused() {
        val activity = unlockHome("user@noise.example", "user123", "5678")
        activity.click(R.id.navigation_profile)
        activity.waitFor(R.id.navigation_profile)
        // The name comes only from the server's user answer, so the test waits for it.
        waitUntil("the user from the server") { activity.window.decorView.text(R.id.name_text) == "Иван Петров" }
        assertEquals("user@noise.example", activity.window.decorView.text(R.id.email_text))
        assertEquals("Пользователь", activity.window.decorView.text(R.id.role_text))
        assertEquals(View.GONE, activity.view(R.id.admin_badge).visibility)
        assertEquals(View.VISIBLE, activity.view(R.id.activation_key_layout).visibility)

        // A key too short, a key with letters, and a well-formed key. The stub's activate_key.php
        // always answers the last one with 403, and the message shows that code.
        for ((key, message) in listOf(
            "12345" to "Ключ активации должен содержать 10 цифр",
            "12345abcde" to "Ключ активации должен содержать только цифры",
            "1234567890" to "Ошибка активации ключа: 403"
        )) {
            activity.type(R.id.edit_activation_key, key)
            activity.click(R.id.button_activate)
            assertEquals(message, waitForDialogMessage())
            clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE)
        }
        // After the refusal the user stays unactivated and the activate button stays visible.
        assertFalse(SessionManager.isUserActivated())
        assertEquals(View.VISIBLE, activity.view(R.id.button_activate).visibility)
    }

    @Test
    fun adminProfileShowsTheBadge() {
        val activity = unlockHome("admin@noise.example", "admin123", "1234")
        activity.click(R.id.navigation_profile)
        waitUntil("the admin badge") { activity.view(R.id.admin_badge).visibility == View.VISIBLE }
        assertEquals("ADMIN", activity.window.decorView.text(R.id.admin_badge))
        assertEquals("Админ", activity.window.decorView.text(R.id.role_text))
    }

    @Test
    fun leavingProfileBeforeTheServersUserArrivesLeavesHomeWorking() {
        val activity = unlockHome("user@noise.example", "user123", "5678")
        // holdingAnswers holds the same lock that the stub's dispatch takes, so no answer leaves
        // while the block runs. The profile's request is still pending when home opens.
        BackendStub.holdingAnswers {
            activity.click(R.id.navigation_profile)
            activity.waitFor(R.id.navigation_profile)
            activity.click(R.id.navigation_home)
            activity.waitFor(R.id.navigation_home)
        }
        // Gives the held answers time to arrive after the lock is released, both before and after
        // home's list fills.
        Thread.sleep(300)
        val list = activity.view(R.id.recyclerView) as androidx.recyclerview.widget.RecyclerView
        waitUntil("home's list") { list.adapter?.itemCount == 3 }
        Thread.sleep(300)
        waitUntil("the profile's late answers") { true } // fails if they crashed the app
    }
}
