/*
 * Robolectric tests that drive the audio player screen through its views and check the bound
 * playback service, the saved positions in Preferences, dialogs, toasts, notifications and logcat.
 * Each test first declares a media length in milliseconds for a URL with mediaInfo. It then opens
 * the player on a play built for that URL and advances time with passTime or idle before
 * asserting. The helpers openPlayer, reopenPlayer, passTime, idle, site and play come from
 * AppTestSupport, and the small private helpers here only read or click views on the current
 * player screen.
 */
package com.draratia.artasheskalantarianplays

import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draratia.artasheskalantarianplays.util.Preferences
import com.google.android.gms.ads.AdView
import org.json.JSONObject
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

class PlayerScreenTest : AppTestSupport() {
    /**
     * One URL keys both the declared media length and the position Preferences saves for it, so
     * tests that reopen it see what earlier steps stored.
     */
    private val url = "http://plays.example/hamlet.mp3"
    private fun shown(id: Int) = player.findViewById<TextView>(id).text.toString()

    private fun click(id: Int) {
        player.findViewById<View>(id).performClick()
    }

    private fun enabled(id: Int) = player.findViewById<View>(id).isEnabled

    /**
     * A button counts as greyed when its drawable carries a color filter. The backward test shows
     * controls get one while a seek is pending and lose it once the seek completes.
     */
    private fun greyed(id: Int) = player.findViewById<ImageButton>(id).drawable.colorFilter != null

    /** Positions from the device's player, which runs on while the screen lays out. */
    private fun assertNear(expected: Int, actual: Int) = assertTrue("$actual is not near $expected", actual in expected..expected + 100)

    @Test
    fun playerPreparesTheUrlPlaysFromTheStartAndFollowsTheTime() {
        mediaInfo(url, 600_000)
        openPlayer(play("Hamlet", url))
        // A length of 600_000 ms is shown as 10:00, and a play without chapters hides the chapters
        // card.
        assertEquals(listOf("Hamlet", "Author of Hamlet", "10:00"), listOf(R.id.play_name, R.id.play_author, R.id.totalDuration).map(::shown))
        assertTrue(service.isAudioPlaying)
        assertEquals(View.GONE, player.findViewById<View>(R.id.play_chapters_card).visibility)
        passTime(6)
        // Six seconds of 600 are 1%, and the seek bar counts thousandths of the length: 6_000 *
        // 1000 / 600_000 = 10.
        assertEquals(listOf("00:06", "1%"), listOf(R.id.timeCompleted, R.id.textViewProgress).map(::shown))
        assertEquals(10, player.findViewById<SeekBar>(R.id.seekBar1).progress)
        click(R.id.play_pause_button)
        assertFalse(service.isAudioPlaying)
        // Pausing takes effect at once, but resuming is only reported after the main looper idles.
        click(R.id.play_pause_button)
        idle()
        assertTrue(service.isAudioPlaying)
    }

    @Test
    fun playerOpenedWithoutPlayingStaysPausedAfterPreparing() {
        mediaInfo(url, 600_000)
        openPlayer(play("Hamlet", url), isPlaying = false)
        assertEquals("10:00", shown(R.id.totalDuration))
        assertFalse(service.isAudioPlaying)
        assertEquals(url, service.playbackUrl.toString())
    }

    @Test
    fun adsOnThePlayerFollowShowAdsWithThePlayersDefaultUnit() {
        mediaInfo(url, 600_000)
        openPlayer(play("Hamlet", url), site = site(showAds = "PLAYER"))
        val container = player.findViewById<ViewGroup>(R.id.adViewContainer)
        assertEquals(player.getString(R.string.banner_ad_audio_player), (container.getChildAt(0) as AdView).adUnitId)
        openPlayer(play("Hamlet", url), site = site(showAds = "LIST"))
        assertEquals(0, player.findViewById<ViewGroup>(R.id.adViewContainer).childCount)
        assertEquals(View.GONE, player.findViewById<View>(R.id.adViewLayout).visibility)
    }

    @Test
    fun infoOpensDetailsWithoutAPlayButton() {
        mediaInfo(url, 600_000)
        openPlayer(play("Hamlet", url))
        click(R.id.player_info)
        val dialog = ShadowDialog.getLatestDialog() as DetailsDialog
        assertEquals("Hamlet", dialog.findViewById<TextView>(R.id.dialog_play_title).text.toString())
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.dialog_play_btn).visibility)
        dialog.dismiss()
        click(R.id.play_info_frame)
        assertTrue(ShadowDialog.getLatestDialog().let { it !== dialog && it.isShowing })
    }

    @Test
    fun backwardForwardRestartAndDragSeekAndDisableControlsUntilTheSeekCompletes() {
        mediaInfo(url, 600_000)
        openPlayer(play("Hamlet", url))
        passTime(60)
        click(R.id.player_backward)
        assertFalse(enabled(R.id.player_info))
        assertTrue(greyed(R.id.player_info))
        idle()
        assertTrue(enabled(R.id.player_info))
        val controls = listOf(R.id.player_forward, R.id.player_backward, R.id.player_restart, R.id.player_info)
        assertEquals(listOf(false, false, false, false), controls.map(::greyed))
        // From about 60 s, backward steps back 30 s to about 30 s while playback continues.
        assertNear(30_000, service.currentPlayPosition)
        assertTrue(service.isAudioPlaying)

        click(R.id.player_forward)
        idle()
        // Forward steps ahead 300 s, so about 30 s becomes about 330 s.
        assertNear(330_000, service.currentPlayPosition)

        val seekBar = player.findViewById<SeekBar>(R.id.seekBar1)
        val listener = shadowOf(seekBar).onSeekBarChangeListener
        // Touching the bar pauses playback. Dragging to 500 thousandths previews 05:00 (300_000 of
        // 600_000 ms) on the time label before any seek. Releasing seeks there and resumes.
        listener.onStartTrackingTouch(seekBar)
        assertFalse(service.isAudioPlaying)
        seekBar.progress = 500
        assertEquals("05:00", shown(R.id.timeCompleted))
        listener.onStopTrackingTouch(seekBar)
        idle()
        assertNear(300_000, service.currentPlayPosition)
        assertTrue(service.isAudioPlaying)

        click(R.id.player_restart)
        idle()
        assertNear(0, service.currentPlayPosition)
        assertTrue(service.isAudioPlaying)
        passTime(5)
        click(R.id.play_pause_button)
        // Restart while paused goes to 0 but leaves playback paused.
        click(R.id.player_restart)
        idle()
        assertNear(0, service.currentPlayPosition)
        assertFalse(service.isAudioPlaying)
    }

    @Test
    fun backwardNearTheStartGoesToTheBeginningAndForwardNearTheEndToTheEndPaused() {
        // With a 200 s length, backward from about 10 s would go below 0 and lands on 0, where
        // restart is disabled. Forward from about 10 s would pass 200 s and lands on the end,
        // paused, with the saved position reset to 0.
        mediaInfo(url, 200_000)
        openPlayer(play("Hamlet", url))
        passTime(10)
        click(R.id.play_pause_button)
        click(R.id.player_backward)
        idle()
        assertNear(0, service.currentPlayPosition)
        assertFalse(service.isAudioPlaying)
        assertFalse(enabled(R.id.player_restart))
        click(R.id.play_pause_button)
        idle()
        assertTrue(service.isAudioPlaying)

        click(R.id.player_forward)
        assertFalse(enabled(R.id.player_forward))
        idle()
        assertNear(200_000, service.currentPlayPosition)
        assertFalse(service.isAudioPlaying)
        assertEquals(0, Preferences.getLastAudioPlayLocation(url))
    }

    @Test
    fun chapterAtThePositionIsHighlightedWithItsTimeLeftAndATapSeeksToIt() {
        mediaInfo(url, 300_000)
        // Chapter starts are written hh:mm:ss, and each chapter runs until the next one starts or
        // until the media ends.
        openPlayer(play("Hamlet", url, listOf("Act I" to "00:00:10", "Act II" to "00:01:00", "Act III" to "00:03:00")))
        val list = player.findViewById<RecyclerView>(R.id.play_chapters_list)
        fun timeLeft() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.chapter_time_left) }
            .map { if (it.visibility == View.VISIBLE) it.text.toString() else null }
        // At 1 s no chapter has started yet, because the first starts at 10 s, so no row shows a
        // time left.
        passTime(1)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.play_chapters_card).visibility)
        assertEquals(listOf(null, null, null), timeLeft())
        passTime(99)
        // At 100 s, Act II (60 s to 180 s) is current with 80 s left, shown as - 01:20.
        assertEquals(listOf(null, "- 01:20", null), timeLeft())
        passTime(150)
        // At 250 s, the last act runs to the 300 s length, leaving 50 s.
        assertEquals(listOf(null, null, "- 00:50"), timeLeft())

        // Tapping a chapter name seeks to its start, 10 s for Act I.
        list.getChildAt(0).findViewById<View>(R.id.chapter_name).performClick()
        idle()
        assertNear(10_000, service.currentPlayPosition)
    }

    @Test
    fun positionsAreSavedPerUrlAndReopeningResumesOrSaysItIsDone() {
        val other = "http://plays.example/macbeth.mp3"
        mediaInfo(url, 600_000)
        mediaInfo(other, 300_000)
        openPlayer(play("Hamlet", url))
        // Pausing saves the position under the URL, and switching to another play saves the old
        // one again, about 50 s after five more seconds.
        passTime(45)
        click(R.id.play_pause_button)
        assertNear(45_000, Preferences.getLastAudioPlayLocation(url))
        click(R.id.play_pause_button)
        passTime(5)
        reopenPlayer(play("Macbeth", other))
        assertNear(50_000, Preferences.getLastAudioPlayLocation(url))
        assertEquals(other, service.playbackUrl.toString())
        val mirror = "http://mirror.example/macbeth.mp3"
        // A different URL for the same play gets its own length.
        mediaInfo(mirror, 200_000)
        reopenPlayer(play("Macbeth", mirror))
        assertEquals(200_000, service.playDuration)

        // A saved 120 s resumes playing there, while a saved position equal to the 300 s length
        // shows the done toast and stays paused.
        Preferences.saveAudioPlayLocation(url, 120_000)
        openPlayer(play("Hamlet", url))
        assertNear(120_000, service.currentPlayPosition)
        assertTrue(service.isAudioPlaying)

        Preferences.saveAudioPlayLocation(other, 300_000)
        openPlayer(play("Macbeth", other))
        assertEquals("You are done with the audioplay!", ShadowToast.getTextOfLatestToast())
        assertFalse(service.isAudioPlaying)
    }

    @Test
    fun reachingTheEndPausesInEndModeAndRemovesTheNotification() {
        mediaInfo(url, 10_000)
        openPlayer(play("Hamlet", url))
        passTime(2)
        // A foreground notification exists while playing. Running past the 10 s end pauses,
        // disables forward, shows 100%, stops the foreground state and leaves no notifications.
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        passTime(10)
        assertFalse(service.isAudioPlaying)
        assertFalse(enabled(R.id.player_forward))
        assertEquals("100%", shown(R.id.textViewProgress))
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(player.getSystemService(android.app.NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun aPlayerErrorPausesAndItsDialogClosesTheScreen() {
        // The shadow player raises a scheduled error 2 s in, so after 3 s playback is paused and
        // the error dialog's OK button finishes the screen. Reopening with fresh media info works
        // again.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
            ShadowMediaPlayer.MediaInfo(600_000, 0).apply { scheduleErrorAtOffset(2_000, 1, -1004) })
        openPlayer(play("Hamlet", url))
        passTime(3)
        assertFalse(service.isAudioPlaying)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.error_dialog_OK_btn).performClick()
        assertTrue(player.isFinishing)
        mediaInfo(url, 300_000)
        reopenPlayer(play("Hamlet", url))
        assertEquals(300_000, service.playDuration)

        val missing = "http://plays.example/missing.mp3"
        // Setting this data source throws IOException. resetStaticState clears that before the
        // same URL is reopened and plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), java.io.IOException("not found"))
        openPlayer(play("Missing", missing))
        ShadowMediaPlayer.resetStaticState()
        mediaInfo(missing, 600_000)
        reopenPlayer(play("Missing", missing))
        assertTrue(service.isAudioPlaying)
    }

    @Test
    fun aNewerPlayerScreenStaysOnTheBusUntilItIsDestroyed() {
        mediaInfo(url, 600_000)
        serviceForBinding()
        // Two player screens are set up in turn and then both destroyed. The later one must not
        // stay registered on the default EventBus.
        val screens = (1..2).map { Robolectric.buildActivity(AudioPlayerActivity::class.java, playerIntent(site(), play("Hamlet", url), false)).setup() }
        screens.forEach { it.destroy() }
        assertFalse(EventBus.getDefault().isRegistered(screens[1].get()))
    }

    @Test
    fun exitFromTheNotificationStopsPlaybackAndClosesThePlayer() {
        mediaInfo(url, 600_000)
        openPlayer(play("Hamlet", url))
        // The notification's exit reaches the service as an intent whose Action extra is Exit. It
        // stops playback, finishes the player and stops the service.
        service.onStartCommand(android.content.Intent().putExtra("Action", "Exit"), 0, 2)
        assertTrue(player.isFinishing)
        assertFalse(service.isAudioPlaying)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun analyticsRecordsOpeningStartingAndSaving() {
        mediaInfo(url, 600_000)
        openPlayer(play("Hamlet", url))
        passTime(3)
        click(R.id.play_pause_button)
        // The analytics class here writes each event to logcat as its name followed by braces
        // holding key=value pairs sorted by key, which is why the strings below must match
        // exactly.
        val events = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        assertTrue(events.contains("UIEvent {item_category=PLAYBACK, item_id=OpenPlaybackUrl}"))
        assertTrue(events.contains("UIEvent {item_category=PLAYBACK, item_id=StartPlay, item_name=$url}"))
        assertTrue(events.contains("UIEvent {item_category=PLAYBACK, item_id=SaveLocation}"))
    }

    @Test
    fun listOpenedDuringPlaybackHighlightsThePlayingRow() {
        mediaInfo(url, 600_000)
        openPlayer(play("Hamlet", url))
        // Hamlet is the second list row and is the one playing. Its row gets the author text color
        // as background, while the other keeps the light background.
        writePlayList(site(play("Macbeth", "http://plays.example/macbeth.mp3"), play("Hamlet", url)).toString())
        val list = launchList().get()
        // Rows load asynchronously, so the test waits for both before idling once more for their
        // colors.
        idleUntil { rows(list).size == 2 }
        idle()
        assertEquals(listOf(list.getColor(R.color.light_background), list.getColor(R.color.author_text_color)), rowBackgrounds(list))
    }
}
