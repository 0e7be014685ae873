/*
 * Launches the app through launchApp with nothing in memory but saved session data, waits for the
 * login destination, and checks that its email and password fields show while the bottom bar is
 * gone and the action bar is hidden.
 */
package com.example.noise_library

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class StartTest {
    @Test
    fun startOpensLoginWithBarsHidden() {
        val activity = launchApp()
        activity.waitFor(R.id.navigation_login)
        val root = activity.window.decorView
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.editEmail).visibility)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.editPassword).visibility)
        assertEquals(View.GONE, root.findViewById<View>(R.id.bottom_nav).visibility)
        assertFalse(activity.supportActionBar!!.isShowing)
    }
}
