package com.example.noise_library

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.navigation.findNavController
import com.example.noise_library.api.ApiClient
import com.example.noise_library.api.SessionManager
import com.example.noise_library.utils.RestrictionManager
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Starts the launcher activity that the manifest names, as Android does after App. */
fun launchApp(): MainActivity {
    // A new start is a new process: nothing survives in memory but what SessionManager saved.
    ApiClient.clearAuthToken()
    for (manager in listOf(RestrictionManager::class.java, com.example.noise_library.RestrictionManager::class.java)) {
        manager.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
    crash = null
    Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
    val context: Context = RuntimeEnvironment.getApplication()
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    val activityClass = Class.forName(intent.component!!.className).asSubclass(MainActivity::class.java)
    return Robolectric.buildActivity(activityClass, intent).setup().also { app = it }.get()
}

private var app: ActivityController<out MainActivity>? = null

/** What no thread of the app caught; on a device it would have ended the app. */
private var crash: Throwable? = null

/** Recreates the running activity as a rotation does; returns the new one. */
fun recreateApp(): MainActivity = app!!.recreate().get()

/** Runs the main looper while background calls to the stub finish, until the condition holds. */
fun waitUntil(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        crash?.let { throw AssertionError("the app crashed", it) }
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

fun MainActivity.destination(): Int? = findNavController(R.id.nav_host_fragment).currentDestination?.id

fun MainActivity.waitFor(destinationId: Int) =
    waitUntil("destination ${resources.getResourceEntryName(destinationId)}") { destination() == destinationId }

/** The message of the newest dialog shown, once one with a message is up. */
fun waitForDialogMessage(): String {
    var message: String? = null
    waitUntil("a dialog") {
        message = (ShadowDialog.getLatestDialog() as Dialog?)?.takeIf { it.isShowing }
            ?.findViewById<TextView>(android.R.id.message)?.text?.toString()
        message != null
    }
    return message!!
}

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** Moves the app's clock on, running what was posted for that time (animations, timers). */
fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

fun MainActivity.view(id: Int): View = window.decorView.findViewById(id)

fun MainActivity.type(id: Int, text: String) = (view(id) as TextView).setText(text)

fun MainActivity.click(id: Int) {
    view(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Presses the PIN keypad's digit keys, found by their id names as the PIN screens do. */
fun MainActivity.pressPin(pin: String) = pin.forEach { click(resources.getIdentifier("button$it", "id", packageName)) }

fun clickDialogButton(which: Int) {
    (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** A new start with saved credentials and PIN: the PIN screen, then home. */
fun unlockHome(email: String, password: String, pin: String): MainActivity {
    SessionManager.saveCredentials(email, password)
    SessionManager.savePin(pin)
    return launchApp().apply {
        waitFor(R.id.navigation_enter_pin)
        pressPin(pin)
        waitFor(R.id.navigation_home)
    }
}

/** Runs a suspending call of the app's on the main dispatcher, as its screens do, and waits for it. */
fun <T> onMain(call: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.Main).async { call() }
    waitUntil("the call") { result.isCompleted }
    return runBlocking { result.await() }
}
