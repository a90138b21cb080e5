/*
 * Checks the foreground notification that AudioPlayerService posts while a play is open, and how
 * the service handles start intents, including those the notification's actions send. Each test
 * gives the media player a play length, opens the player on a newly bound service and lets looper
 * time pass so playback starts. The notification is read from the service's last foreground
 * notification, so every check sees the most recent one.
 */
package com.draratia.artasheskalantarianplays

import android.app.Notification
import android.app.Service
import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotificationTest : AppTestSupport() {
    private val url = "http://plays.example/hamlet.mp3"

    /**
     * Read anew on each access, so after a state change it returns the notification posted since.
     */
    private val notification: Notification get() = shadowOf(service).lastForegroundNotification

    /**
     * The intent inside the PendingIntent of one action. Below, index 0 is the play/pause action
     * and index 1 the exit action.
     */
    private fun actionIntent(index: Int): Intent = shadowOf(notification.actions[index].actionIntent).savedIntent

    @Test
    fun notificationShowsThePlayWithTheActionForThePlayersState() {
        mediaInfo(url, 600_000)
        openPlayer(play("Hamlet", url))
        // Before the player has prepared, the two actions are titled Noop and ButtonPress; one
        // second later the first one reads Pause.
        assertEquals(listOf("Noop", "ButtonPress"), notification.actions.map { it.title.toString() })
        passTime(1)
        assertEquals("Author of Hamlet", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Hamlet", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
        assertEquals("Pause", notification.actions[0].title.toString())
        assertEquals("Exit", actionIntent(1).getStringExtra("Action"))
        // The tap starts two activities, the list first and then the player, with the play, the
        // header and the current playing state.
        val tap = shadowOf(notification.contentIntent).savedIntents
        assertEquals(listOf(AudioListActivity::class.java.name, AudioPlayerActivity::class.java.name), tap.map { it.component!!.className })
        assertEquals("Hamlet", JSONObject(tap[1].getStringExtra("playJson")!!).getString("title"))
        assertEquals("Plays", JSONObject(tap[1].getStringExtra("siteInfoJson")!!).getString("title"))
        assertTrue(tap[1].getBooleanExtra("IsPlaying", false))
        // Pausing from the screen's button turns the action into Play and the tap intent's
        // IsPlaying into false.
        player.findViewById<android.view.View>(R.id.play_pause_button).performClick()
        assertEquals("Play", notification.actions[0].title.toString())
        assertFalse(shadowOf(notification.contentIntent).savedIntents[1].getBooleanExtra("IsPlaying", true))
    }

    @Test
    fun actionsPlayPauseAndIgnoreOrRefuseTheRest() {
        mediaInfo(url, 600_000)
        openPlayer(play("Hamlet", url))
        passTime(1)
        // Action intents return START_REDELIVER_INTENT. actionIntent(0) is read again for the
        // second call, so it sends the Play intent posted after the pause and playback resumes.
        assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(actionIntent(0), 0, 2))
        assertFalse(service.isAudioPlaying)
        service.onStartCommand(actionIntent(0), 0, 3)
        assertTrue(service.isAudioPlaying)
        assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(Intent().putExtra("Action", "Noop"), 0, 4))
        assertTrue(service.isAudioPlaying)
        // An intent with playJson but no Action returns START_NOT_STICKY, and an unknown action
        // name throws.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(Intent().putExtra("playJson", "{}"), 0, 5))
        assertThrows(IllegalArgumentException::class.java) { service.onStartCommand(Intent().putExtra("Action", "Rewind"), 0, 6) }
    }

    @Test
    fun aRestartedServiceRebuildsThePlayerFromTheActionsExtras() {
        mediaInfo(url, 600_000)
        openPlayer(play("Hamlet", url))
        player.findViewById<android.view.View>(R.id.play_pause_button).performClick()
        // After the pause, action 0 holds the Play intent and its extras.
        val play = actionIntent(0)
        assertEquals("Play", play.getStringExtra("Action"))
        // A new service built from that intent alone, with no player screen bound, plays the same
        // url; the same intent set to Pause builds a paused service whose notification offers
        // Play.
        val restarted = Robolectric.buildService(AudioPlayerService::class.java, play).create().startCommand(0, 1).get()
        idle()
        assertTrue(restarted.isAudioPlaying)
        assertEquals(url, restarted.playbackUrl.toString())
        val pause = Intent(play).putExtra("Action", "Pause")
        val paused = Robolectric.buildService(AudioPlayerService::class.java, pause).create().startCommand(0, 1).get()
        idle()
        assertFalse(paused.isAudioPlaying)
        assertEquals("Play", shadowOf(paused).lastForegroundNotification.actions[0].title.toString())
    }
}
