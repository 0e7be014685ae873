/*
 * UI tests drive the sign-in flows through MainActivity against the stub backend. They cover
 * registration with its device checks and two-entry PIN, a first login that sets a PIN, and
 * unlocking with a saved PIN and its attempt limit. They also cover leaving screens while requests
 * are held, and logout from the profile and from the drawer. Outcomes are read from dialog
 * messages, the current navigation destination and SessionManager. Seed accounts, passwords and
 * the admin's server PIN are fixed by the stub's data.
 */
package com.example.noise_library

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import com.example.noise_library.api.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.backend.BackendStub
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class AuthTest {
    /**
     * Starts on the login screen, opens registration, fills all four fields and submits; asserting
     * the result is left to the caller.
     */
    private fun MainActivity.openRegister(name: String, email: String, password: String, confirmation: String) {
        click(R.id.buttonRegister)
        advance(300) // the login screen fades the bottom bar out before it moves on
        waitFor(R.id.navigation_register)
        type(R.id.edit_name, name)
        type(R.id.edit_email, email)
        type(R.id.edit_password, password)
        type(R.id.edit_confirm_password, confirmation)
        click(R.id.button_register)
    }

    /**
     * Fills and submits the login form; whatever screen follows is left to the caller.
     */
    private fun MainActivity.logIn(email: String, password: String) {
        type(R.id.editEmail, email)
        type(R.id.editPassword, password)
        click(R.id.buttonLogin)
    }

    @Test
    fun registerSetsPinAndOpensHome() {
        val activity = launchApp()
        activity.openRegister("Анна", "anna@noise.example", "secret1", "secret1")
        activity.waitFor(R.id.navigation_set_pin)
        // The first four digits set the PIN and switch the title to the repeat prompt; the same
        // four again finish registration.
        activity.pressPin("2468")
        assertEquals("Повторите пин-код", activity.window.decorView.text(R.id.titleText))
        activity.pressPin("2468")
        assertEquals("Регистрация успешно завершена", waitForDialogMessage())
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        activity.waitFor(R.id.navigation_home)
        // A successful registration leaves the new account logged in and its PIN stored on the
        // device.
        assertEquals("anna@noise.example", SessionManager.getUser()!!.email)
        assertEquals("2468", SessionManager.getPin())
        assertEquals(View.VISIBLE, activity.view(R.id.bottom_nav).visibility)
    }

    @Test
    fun registerRefusesEmptyFieldMismatchAndTakenEmail() {
        val activity = launchApp()
        // An empty email fails the first rule. The form is then corrected field by field on the
        // same screen, because an error dialog does not navigate away.
        activity.openRegister("Анна", "", "secret1", "secret1")
        assertEquals("Пожалуйста, заполните все поля", waitForDialogMessage())
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        activity.type(R.id.edit_email, "anna@noise.example")
        activity.type(R.id.edit_confirm_password, "secret2")
        activity.click(R.id.button_register)
        assertEquals("Пароли не совпадают", waitForDialogMessage())
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(R.id.navigation_register, activity.destination())

        // A taken email passes the device checks and is refused by the server only after both PIN
        // entries, with no user saved.
        activity.type(R.id.edit_email, "user@noise.example")
        activity.type(R.id.edit_confirm_password, "secret1")
        activity.click(R.id.button_register)
        activity.waitFor(R.id.navigation_set_pin)
        activity.pressPin("1111")
        activity.pressPin("1111")
        assertEquals("Ошибка регистрации: Этот email уже зарегистрирован", waitForDialogMessage())
        assertNull(SessionManager.getUser())
    }

    @Test
    fun pinMismatchOnConfirmationStartsOver() {
        val activity = launchApp()
        activity.openRegister("Анна", "anna@noise.example", "secret1", "secret1")
        activity.waitFor(R.id.navigation_set_pin)
        activity.pressPin("1234")
        activity.pressPin("4321")
        // A mismatched second entry sends the PIN screen back to its first prompt rather than back
        // to registration.
        assertEquals("PIN-коды не совпадают", waitForDialogMessage())
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Придумайте пин-код", activity.window.decorView.text(R.id.titleText))
        assertNull(SessionManager.getUser())
    }

    @Test
    fun firstLoginSetsPinWithTheToken() {
        val activity = launchApp()
        // The plain user logs in by password and is taken to set a PIN, which is then stored on
        // the device.
        activity.logIn("user@noise.example", "user123")
        activity.waitFor(R.id.navigation_set_pin)
        activity.pressPin("5678")
        activity.pressPin("5678")
        assertEquals("PIN-код успешно установлен", waitForDialogMessage())
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        activity.waitFor(R.id.navigation_home)
        assertEquals("5678", SessionManager.getPin())
        assertEquals("Иван Петров", SessionManager.getUser()!!.name)
    }

    @Test
    fun loginOfUserWithServerPinAsksForItAndChecksIt() {
        val activity = launchApp()
        activity.logIn("admin@noise.example", "admin123")
        activity.waitFor(R.id.navigation_set_pin) // NEED_PIN_CODE with no PIN saved on this device
        // Any PIN other than the admin's server PIN, entered twice, is refused with an
        // authorization error.
        activity.pressPin("9999")
        activity.pressPin("9999")
        assertEquals("Ошибка авторизации. Пожалуйста, войдите заново", waitForDialogMessage())
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        // Same pause as in openRegister, for the login screen's transition.
        advance(300)
        // back on login, the remembered credentials lead straight back to the PIN screen
        activity.waitFor(R.id.navigation_set_pin)
        // The admin's real server PIN goes through, and the session user is an admin.
        activity.pressPin("1234")
        activity.pressPin("1234")
        assertEquals("PIN-код успешно установлен", waitForDialogMessage())
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        activity.waitFor(R.id.navigation_home)
        assertTrue(SessionManager.getUser()!!.isAdmin)
    }

    @Test
    fun loginRefusesEmptyFieldsAndWrongPassword() {
        val activity = launchApp()
        // An empty password is stopped on the device; a wrong one is refused by the server. In
        // both cases the login screen stays.
        activity.logIn("user@noise.example", "")
        assertEquals("Пожалуйста, заполните все поля", waitForDialogMessage())
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        activity.logIn("user@noise.example", "wrong")
        assertEquals("Неверный email или пароль", waitForDialogMessage())
        assertEquals(R.id.navigation_login, activity.destination())
    }

    /**
     * Saved credentials plus a saved PIN make the launch open the enter-PIN screen instead of
     * login.
     */
    private fun startWithSavedPin(): MainActivity {
        SessionManager.saveCredentials("admin@noise.example", "admin123")
        SessionManager.savePin("1234")
        return launchApp().also { it.waitFor(R.id.navigation_enter_pin) }
    }

    @Test
    fun savedPinUnlocksAndOpensHome() {
        val activity = startWithSavedPin()
        activity.pressPin("1234")
        activity.waitFor(R.id.navigation_home)
        assertEquals("admin@noise.example", SessionManager.getUser()!!.email)
    }

    @Test
    fun wrongPinCountsDownAndBlocksForAMinute() {
        val activity = startWithSavedPin()
        // Five attempts in all: the first wrong PIN leaves four.
        activity.pressPin("0000")
        assertEquals("Неверный PIN-код. Осталось попыток: 4", waitForDialogMessage())
        var screen = recreateApp() // a rotation neither resets the count nor lifts the block
        // Four more wrong PINs after recreation use up the remaining four, which proves the count
        // survived.
        repeat(4) { screen.pressPin("0000") }
        assertEquals("Превышено количество попыток. Повторите через 1 минуту", waitForDialogMessage())
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        screen = recreateApp()
        // After another recreation the block still holds: the keypad is disabled, the title shows
        // a countdown, and even the correct PIN keeps the user here.
        assertFalse((screen.view(R.id.button1) as Button).isEnabled)
        assertTrue(screen.window.decorView.text(R.id.titleText).startsWith("Повторите попытку через"))
        screen.pressPin("1234")
        assertEquals(R.id.navigation_enter_pin, screen.destination())
    }

    @Test
    fun leavingWhileARequestRunsKeepsCredentialsAndShowsNoError() {
        SessionManager.saveCredentials("user@noise.example", "user123")
        // The app is left for registration before the held auto-login answer arrives.
        BackendStub.holdingAnswers {
            launchApp().apply { // off to registration while the auto-login waits for its answer
                click(R.id.buttonRegister)
                advance(300)
                waitFor(R.id.navigation_register)
            }
        }
        // A real wait for the held answer, then advance(100) so the main thread handles it.
        Thread.sleep(300)
        advance(100)
        // A late answer for a screen already left must not clear the saved credentials.
        assertEquals("user@noise.example", SessionManager.getSavedEmail())

        SessionManager.clearCredentials()
        val activity = launchApp()
        activity.logIn("user@noise.example", "user123")
        activity.waitFor(R.id.navigation_set_pin)
        // Same case for the PIN step: the PIN screen is closed while the PIN request is still
        // held.
        BackendStub.holdingAnswers {
            activity.pressPin("5678")
            activity.pressPin("5678")
            activity.click(R.id.buttonClose)
            activity.waitFor(R.id.navigation_login)
        }
        Thread.sleep(300)
        advance(100)
        // A null latest dialog also passes; only a visible dialog fails the test.
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    @Test
    fun closeOnPinScreenLeavesToLogin() {
        val activity = startWithSavedPin()
        activity.click(R.id.buttonClose)
        // Confirming close clears both the saved PIN and the remembered credentials.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        activity.waitFor(R.id.navigation_login)
        assertFalse(SessionManager.isPinSet)
        assertFalse(SessionManager.isRememberCredentials)
    }

    @Test
    fun profileLogoutClearsSessionAndOpensLogin() {
        val activity = unlockHome("admin@noise.example", "admin123", "1234")
        activity.click(R.id.navigation_profile)
        activity.waitFor(R.id.navigation_profile)
        // Logout from the profile ends the session and removes the saved PIN.
        activity.click(R.id.button_logout)
        activity.waitFor(R.id.navigation_login)
        assertNull(SessionManager.getUser())
        assertFalse(SessionManager.isPinSet)
    }

    @Test
    fun drawerExitClearsSessionAndOpensLogin() {
        val activity = unlockHome("admin@noise.example", "admin123", "1234")
        val drawer = activity.view(R.id.nav_view) as com.google.android.material.navigation.NavigationView
        // Triggers the drawer's exit item through its menu without opening the drawer.
        drawer.menu.performIdentifierAction(R.id.navigation_exit, 0)
        activity.waitFor(R.id.navigation_login)
        assertNull(SessionManager.getUser())
    }
}
