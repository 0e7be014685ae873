/*
 * UI tests for the home track list as the ordinary unactivated user. They cover the list contents
 * and download-count labels, toolbar search with highlighting, the 15-second preview cut-off, and
 * row play, pause, resume and seek. They also cover downloads to public Downloads with a quota of
 * two, batch save from the bottom bar, the left swipe, and the delayed restrictions dialog. Every
 * test starts on home with storage permission granted and a 60-second rain track registered with
 * ShadowMediaPlayer.
 */
package com.example.noise_library

import android.Manifest
import android.content.DialogInterface
import android.os.Environment
import android.os.SystemClock
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.example.noise_library.api.ApiClient
import com.example.noise_library.ui.dialogs.RestrictionsDialog
import com.example.noise_library.ui.home.AudioAdapter
import com.example.noise_library.ui.home.HomeFragment
import com.example.noise_library.utils.AudioPlayer
import com.example.noise_library.utils.RestrictionManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The tall w400dp-h1400dp screen, together with row()'s 4000 px layout, gives every one of the
 * three rows a view holder without scrolling.
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class HomeTest {
    private lateinit var activity: MainActivity
    /**
     * Has to equal the data source the app hands the media player for the first track, so the
     * registered media info applies.
     */
    private val rainUrl = "${ApiClient.BASE_URL}uploads/audio/rain.wav"

    /** The ordinary, unactivated user unlocks the app with a PIN and lands on home. */
    @Before
    fun openHome() {
        // Granted for code paths that still ask for it; one test denies it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // MediaInfo(60_000, 0) is a 60-second track that prepares with no delay; one test
        // re-registers it with a 3_000 ms delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rainUrl), ShadowMediaPlayer.MediaInfo(60_000, 0))
        activity = unlockHome("user@noise.example", "user123", "5678")
        // Waits for the three seeded tracks before any test touches a row.
        waitUntil("the track list") { recycler().adapter?.itemCount == 3 }
    }

    private fun recycler() = activity.view(R.id.recyclerView) as RecyclerView

    private fun row(position: Int): View {
        // Measuring and laying out by hand, 1000 by 4000 px, makes the list create holders so
        // findViewHolderForAdapterPosition finds each row.
        recycler().measure(0, 0)
        recycler().layout(0, 0, 1000, 4000)
        return recycler().findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * The nav host's current fragment cast to HomeFragment; valid only while home is the
     * destination.
     */
    private fun home() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.fragments.first() as HomeFragment

    /**
     * Null once the dialog is dismissed and removed; it is found by the tag it is shown with.
     */
    private fun restrictionsDialog() =
        home().childFragmentManager.findFragmentByTag("restrictions_dialog") as RestrictionsDialog?

    private fun downloaded(title: String) =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "$title.mp3")

    /**
     * The original file in the stub's data directory, compared in size and bytes with the saved
     * copy.
     */
    private fun seedAudio(name: String) = File(System.getProperty("noise.stubDataDir"), "uploads/audio/$name")

    /**
     * The drawable resource the row's play button was set from, ic_play or ic_pause in these
     * checks.
     */
    private fun playIcon(row: View) = shadowOf((row.findViewById<ImageButton>(R.id.buttonPlay)).drawable).createdFromResId

    @Test
    fun homeListsTheServersTracks() {
        assertEquals("Шум дождя", row(0).text(R.id.textTitle))
        assertEquals("Тихий дождь по крыше", row(0).text(R.id.text_description))
        // The label changes form with the count: 0, then 3 and 12 take different endings.
        assertEquals("Нет скачиваний", row(0).text(R.id.textDownloads))
        assertEquals("Вода", row(1).text(R.id.textCategory))
        assertEquals("3 скачивания", row(1).text(R.id.textDownloads))
        assertEquals("12 скачиваний", row(2).text(R.id.textDownloads))
        assertEquals(View.GONE, activity.view(R.id.emptyView).visibility)
    }

    @Test
    fun toolbarSearchFiltersAndHighlights() {
        val toolbar = activity.view(R.id.toolbar) as Toolbar
        val search = toolbar.menu.findItem(R.id.action_search).actionView as SearchView
        // An uppercase fragment still matches one title, and exactly one highlight span marks the
        // match.
        search.setQuery("ДОЖД", false)
        waitUntil("the filtered list") { recycler().adapter!!.itemCount == 1 }
        val title = row(0).findViewById<TextView>(R.id.textTitle).text as Spanned
        assertEquals(1, title.getSpans(0, title.length, BackgroundColorSpan::class.java).size)
        search.setQuery("ручей", false)
        waitUntil("the other match") { row(0).text(R.id.textTitle) == "Лесной ручей" }
        search.setQuery("гроза", false)
        // A query with no match empties the list and shows the empty view; clearing the query
        // brings back all three rows.
        waitUntil("no match") { recycler().adapter!!.itemCount == 0 }
        assertEquals(View.VISIBLE, activity.view(R.id.emptyView).visibility)
        search.setQuery("", false)
        waitUntil("the whole list") { recycler().adapter!!.itemCount == 3 }
        assertEquals(View.GONE, activity.view(R.id.emptyView).visibility)
    }

    @Test
    fun previewOfUnactivatedUserStopsAfter15Seconds() {
        row(0).findViewById<View>(R.id.buttonPlay).performClick()
        advance(100)
        assertEquals(R.drawable.ic_pause, playIcon(row(0)))
        // Timeline: play starts at 0, home's dialog arrives at 5 s, and later closes it while
        // playback goes on.
        advance(5_000) // home's own reminder comes first; "later" closes it
        restrictionsDialog()!!.requireDialog().findViewById<Button>(R.id.buttonLater).performClick()
        advance(100)
        assertNull(restrictionsDialog())
        assertEquals(R.drawable.ic_pause, playIcon(row(0)))
        advance(10_000)
        // At about 15 s the preview stops, the icon returns to play, and the restrictions dialog
        // shows again.
        assertEquals(R.drawable.ic_play, playIcon(row(0)))
        assertTrue(restrictionsDialog()!!.requireDialog().isShowing)
    }

    @Test
    fun rowPlayPausesThenResumesWhereItStoppedAndSeeks() {
        row(0).findViewById<View>(R.id.buttonPlay).performClick()
        advance(4_000)
        row(0).findViewById<View>(R.id.buttonPlay).performClick()
        assertEquals(R.drawable.ic_play, playIcon(row(0)))
        row(0).findViewById<View>(R.id.buttonPlay).performClick()
        advance(500)
        assertEquals(R.drawable.ic_pause, playIcon(row(0)))
        // Pausing at 4 s and resuming shows 0:04, so playback continues from where it paused.
        assertEquals("0:04", row(0).text(R.id.textCurrentTime))
        val seekBar = row(0).findViewById<SeekBar>(R.id.seekBar)
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 30_000, true)
        advance(1_500)
        // A seek to 30_000 ms followed by 1.5 s of play gives 31.5 s, shown as 0:31.
        assertEquals("0:31", row(0).text(R.id.textCurrentTime))
    }

    @Test
    fun playingASlowStreamLeavesTheScreenFreeUntilItIsReady() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rainUrl), ShadowMediaPlayer.MediaInfo(60_000, 3_000))
        val play = row(0).findViewById<View>(R.id.buttonPlay)
        val clock = SystemClock.uptimeMillis()
        play.performClick()
        // The click must not block: the 3_000 ms preparation runs asynchronously, and the icon
        // turns to pause only after 3.1 s.
        assertEquals(clock, SystemClock.uptimeMillis())
        advance(3_100)
        assertEquals(R.drawable.ic_pause, playIcon(row(0)))
    }

    @Test
    fun rowsFollowThePlayingFileNotItsPositionOrAnOldBind() {
        row(0).findViewById<View>(R.id.buttonPlay).performClick()
        advance(2_000)
        val adapter = recycler().adapter as AudioAdapter
        val holder = recycler().findViewHolderForAdapterPosition(0) as AudioAdapter.AudioViewHolder
        // Once its holder is bound to position 1, the row no longer follows the playing file, so
        // its time stays 0:00 while playback goes on.
        adapter.bindViewHolder(holder, 1) // the playing row's holder recycled for another file
        advance(2_000)
        assertEquals("0:00", holder.itemView.text(R.id.textCurrentTime))
        home().searchAudio("руч")
        waitUntil("the filtered list") { adapter.itemCount == 1 }
        home().searchAudio("ручей") // typing on rebinds the one row left, which is not the playing file
        // The one row left is not the playing track, so it shows play even though a track is
        // playing.
        assertEquals(R.drawable.ic_play, playIcon(row(0)))
    }

    @Test
    fun activatedUsersPlaybackIsNotCutOff() {
        // A player created directly; once activated, it is still playing at 20 s, past the preview
        // limit.
        val player = AudioPlayer(activity)
        player.setUserActivated(true)
        player.play(rainUrl)
        advance(20_000)
        assertEquals(true, player.isPlaying.value)
        // Frees the player so it does not outlive the test.
        player.release()
    }

    private fun download(position: Int) {
        row(position).findViewById<View>(R.id.buttonDownload).performClick()
        // Each row download asks for confirmation first; the positive button starts it.
        assertTrue(waitForDialogMessage().startsWith("Сохранить файл"))
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun downloadSavesTheTrackAndTheThirdInADayHitsTheQuota() {
        // The first two downloads succeed and are counted; the third is refused with the
        // restrictions dialog and writes no file.
        download(0)
        waitUntil("the saved file") { downloaded("Шум дождя").length() == seedAudio("rain.wav").length() }
        assertTrue(downloaded("Шум дождя").readBytes().contentEquals(seedAudio("rain.wav").readBytes()))
        download(1)
        // counted on the main thread once the copy is done, so the count is what is waited for
        waitUntil("the second download counted") { RestrictionManager.getInstance(activity).getDownloadCount() == 2 }
        assertTrue(downloaded("Лесной ручей").length() > 0)
        assertNull(restrictionsDialog())
        download(2)
        waitUntil("the restrictions dialog") { restrictionsDialog() != null }
        assertFalse(downloaded("Белый шум").exists())
    }

    @Test
    fun downloadNeedsNoStoragePermissionOnRecentAndroid() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        download(0)
        // A longer 5_000 wait: with the permission denied, the file must still be saved.
        waitUntil("the saved file", 5_000) { downloaded("Шум дождя").length() > 0 }
    }

    @Test
    fun swipeLeftAsksTheUnactivatedUserToActivate() {
        val row = row(0)
        // A synthetic drag from x=300 to x=100 at y=40 is a leftward swipe; for this user the
        // row's status asks for activation.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 100f, MotionEvent.ACTION_UP to 100f)) {
            row.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 40f, 0))
        }
        assertEquals("Требуется активация", row.text(R.id.textDownloadStatus))
    }

    @Test
    fun saveSelectedDownloadsEachAndRefusesABatchPastTheQuota() {
        row(0).findViewById<CheckBox>(R.id.checkbox_select).performClick()
        row(1).findViewById<CheckBox>(R.id.checkbox_select).performClick()
        val bottomNav = activity.view(R.id.bottom_nav) as BottomNavigationView
        // The save item's title carries the selection count and goes back to the plain title after
        // saving.
        assertEquals("Сохранить (2)", bottomNav.menu.findItem(R.id.navigation_save).title)
        bottomNav.menu.performIdentifierAction(R.id.navigation_save, 0)
        assertEquals("Сохранить выбранные файлы (2 шт.)?", waitForDialogMessage())
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitUntil("both files") { downloaded("Шум дождя").length() > 0 && downloaded("Лесной ручей").length() > 0 }
        waitUntil("both downloads counted") { RestrictionManager.getInstance(activity).getDownloadCount() == 2 }
        assertEquals("Сохранить", bottomNav.menu.findItem(R.id.navigation_save).title)

        row(2).findViewById<CheckBox>(R.id.checkbox_select).performClick()
        // With two downloads already counted, a one-file batch is past the quota, so the batch is
        // refused and no file is written.
        bottomNav.menu.performIdentifierAction(R.id.navigation_save, 0)
        waitUntil("the restrictions dialog") { restrictionsDialog() != null }
        assertFalse(downloaded("Белый шум").exists())
    }

    @Test
    fun restrictionsDialogComesFiveSecondsAfterHomeAndActivateOpensProfile() {
        advance(4_000)
        // The dialog is not there at 4 s but is at 5.1 s, and activate leads to the profile
        // screen.
        assertNull(restrictionsDialog())
        advance(1_100)
        restrictionsDialog()!!.requireDialog().findViewById<Button>(R.id.buttonActivate).performClick()
        activity.waitFor(R.id.navigation_profile)
    }
}
