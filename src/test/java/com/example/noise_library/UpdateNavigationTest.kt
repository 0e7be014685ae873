/*
 * Drives the running app against the backend stub through its update check, drawer and bottom-bar
 * navigation, the root package's activation dialog across a rotation, and the library screen. The
 * update tests rewrite the stub's downloads/update_info.json between checks. The stub's
 * updateInfo() reads that file afresh on every request, so each rewrite changes the next answer
 * without a restart. Each step goes through the TestSupport helpers, which idle the main looper
 * and poll until the expected destination, dialog or toast appears. A crash on any app thread
 * fails the next wait.
 */
package com.example.noise_library

import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.noise_library.ui.library.AudioAdapter
import com.example.noise_library.ui.library.LibraryFragment
import com.google.android.material.navigation.NavigationView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class UpdateNavigationTest {
    /**
     * The update answer the stub serves. It is read from the folder named by noise.stubDataDir, so
     * edits here are seen on the next request.
     */
    private val updateInfo = File(System.getProperty("noise.stubDataDir"), "downloads/update_info.json")

    /**
     * Swaps only the value of latest_version and keeps every other field, download_url included.
     * Any spaces after the colon are allowed, so "latest_version":  "1.0.0" becomes
     * "latest_version": "0.10.0". If the key is absent, the file is written back unchanged.
     */
    private fun publish(version: String) =
        updateInfo.writeText(updateInfo.readText().replace(Regex("\"latest_version\": *\"[^\"]*\""), "\"latest_version\": \"$version\""))

    /**
     * Fires the drawer's check-update item as a tap on it would, without opening the drawer.
     */
    private fun MainActivity.checkFromDrawer() =
        (view(R.id.nav_view) as NavigationView).menu.performIdentifierAction(R.id.navigation_check_update, 0)

    @Test
    fun drawerCheckFindsNoUpdateForTheSameOrAnOlderVersion() {
        val activity = launchApp()
        activity.checkFromDrawer()
        assertEquals("У вас установлена последняя стабильная версия приложения (1.0.0)", waitForDialogMessage())
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        // An older published version. The message must still report no update, and its
        // parenthesised version now follows the published value.
        publish("0.10.0")
        activity.checkFromDrawer()
        assertEquals("У вас установлена последняя стабильная версия приложения (0.10.0)", waitForDialogMessage())
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        // An answer with no version fields at all. The check must end in an error toast rather
        // than a dialog.
        updateInfo.writeText("""{"error": "Нет данных"}""")
        activity.checkFromDrawer()
        waitUntil("the failure") { ShadowToast.getTextOfLatestToast()?.startsWith("Ошибка проверки обновлений") == true }
        assertFalse(ShadowDialog.getLatestDialog().isShowing) // the progress dialog is gone
    }

    @Test
    fun newerVersionAtStartIsDownloadedAndHandedToTheInstaller() {
        // as on a device, the public Downloads folder lies inside external storage (FileProvider's external-path)
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        ShadowEnvironment.setExternalStorageDirectory(downloads.parentFile!!.toPath())
        // Published before launchApp, so the check that runs at start finds it with no drawer tap.
        publish("1.0.10")
        val activity = launchApp()
        assertTrue(waitForDialogMessage().startsWith("Доступна новая версия 1.0.10"))
        // Accepting the dialog starts the download and then hands the file to the installer.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        var installer: Intent? = null
        // nextStartedActivity removes the intent it returns, so it is kept in installer the first
        // time one appears.
        waitUntil("the installer") { shadowOf(activity).nextStartedActivity?.also { installer = it } != null }
        assertEquals(Intent.ACTION_VIEW, installer!!.action)
        assertEquals("application/vnd.android.package-archive", installer!!.type)
        // The APK is handed over as a content URI of the app's FileProvider, not as a file path.
        assertEquals("com.example.noise_library.provider", installer!!.data!!.authority)
        val apk = File(downloads, "app-update.apk")
        // The saved APK must equal the stub's downloads/noise-library.apk byte for byte. The stub
        // turns a relative download_url into an address under its own base URL.
        assertTrue(apk.readBytes().contentEquals(File(updateInfo.parentFile, "noise-library.apk").readBytes()))
    }

    @Test
    fun drawerAndBottomBarMoveBetweenHomeUploadAndProfile() {
        val activity = unlockHome("user@noise.example", "user123", "5678")
        // Unlike the login screen, home shows the action bar.
        assertTrue(activity.supportActionBar!!.isShowing)
        val drawer = (activity.view(R.id.nav_view) as NavigationView).menu
        // The bottom-bar item carries the destination's id, so clicking that view moves to the
        // upload destination.
        activity.click(R.id.navigation_upload)
        activity.waitFor(R.id.navigation_upload)
        drawer.performIdentifierAction(R.id.navigation_profile, 0)
        activity.waitFor(R.id.navigation_profile)
        drawer.performIdentifierAction(R.id.navigation_upload, 0)
        activity.waitFor(R.id.navigation_upload)
        activity.click(R.id.navigation_home)
        activity.waitFor(R.id.navigation_home)
        assertEquals(View.VISIBLE, activity.view(R.id.bottom_nav).visibility)
    }

    @Test
    fun activationDialogOfTheRootRestrictionManagerGoesToProfileOrHomeAfterARotation() {
        // Creates the root package's RestrictionManager with the activity that recreateApp then
        // replaces.
        RestrictionManager.getInstance(unlockHome("user@noise.example", "user123", "5678"))
        val activity = recreateApp()
        activity.waitFor(R.id.navigation_home) // the recreated activity stays where it was
        val manager = RestrictionManager.getInstance(activity)
        // Taken with the recreated activity, so the dialog's buttons must navigate the new
        // activity, not the destroyed one.
        manager.showActivationDialog()
        assertTrue(ShadowDialog.getLatestDialog() is ActivationDialog)
        // Activate leads to the profile, and Cancel in the next dialog leads back home with the
        // dialog dismissed.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.activateButton).performClick()
        activity.waitFor(R.id.navigation_profile)
        manager.showActivationDialog()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.cancelButton).performClick()
        activity.waitFor(R.id.navigation_home)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    /**
     * Adds the fragment straight over android.R.id.content, outside the navigation graph.
     * commitNow makes its view exist before this returns.
     */
    private fun MainActivity.openLibrary() = LibraryFragment().also {
        supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
    }

    @Test
    fun libraryListsTheTracksAndItsDownloadActionSelectsRows() {
        val activity = unlockHome("user@noise.example", "user123", "5678")
        val library = activity.openLibrary()
        val list = library.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The stub's list.php returns only approved tracks, and three are expected.
        waitUntil("the library's list") { list.adapter?.itemCount == 3 }
        // The fragment's menu items reach the toolbar only after the menu is rebuilt, so the test
        // polls for them.
        activity.invalidateOptionsMenu()
        var action: MenuItem? = null
        val menu = (activity.view(R.id.toolbar) as androidx.appcompat.widget.Toolbar).menu
        waitUntil("the library menu") { menu.findItem(R.id.action_download_selected)?.also { action = it } != null }
        assertEquals(View.GONE, library.requireView().findViewById<TextView>(R.id.emptyView).visibility)

        assertTrue(action!!.isVisible)
        menu.performIdentifierAction(R.id.action_download_selected, 0) // selection mode: rows show checkboxes
        // The list is measured and laid out at 1000 by 4000 before each lookup, so
        // findViewHolderForAdapterPosition finds a bound holder for the row.
        fun checkbox(position: Int): CheckBox {
            list.measure(0, 0)
            list.layout(0, 0, 1000, 4000)
            return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.checkbox_select)
        }
        assertEquals(View.VISIBLE, checkbox(0).visibility)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick() // a tap selects the row and rebinds every row
        assertTrue(checkbox(0).isChecked)
        val adapter = list.adapter as AudioAdapter
        val holder = list.findViewHolderForAdapterPosition(0) as AudioAdapter.AudioViewHolder
        adapter.bindViewHolder(holder, 1) // the holder recycled for another file and back
        adapter.bindViewHolder(holder, 0)
        assertTrue(checkbox(0).isChecked)
    }

    @Test
    fun leavingTheLibraryWhileItLoadsIsNoCrash() {
        val activity = unlockHome("user@noise.example", "user123", "5678")
        val library = activity.openLibrary()
        // Removed right after being added, before the list's answer arrives.
        activity.supportFragmentManager.beginTransaction().remove(library).commitNow()
        // Runs the timers and posts due within a second while the fragment is gone.
        advance(1_000)
        waitUntil("the list's late answer") { true } // fails if it crashed the app
    }
}
