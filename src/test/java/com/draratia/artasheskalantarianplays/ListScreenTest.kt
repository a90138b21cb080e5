/*
 * Drives the play list screen under Robolectric. A feed file is written where the download reads
 * it, the screen starts from the launcher intent, and the main looper runs until rows appear. The
 * tests cover row text, covers and separators, refresh and its cache clearing, the about and
 * details dialogs, language and ad settings from the feed, and the intents that open the player.
 * They also cover the row highlight driven by EventBus playback events and the logs and dialogs
 * left by failed downloads. The download finishes on another thread, so checks wait through
 * idleUntil rather than one idle.
 */
package com.draratia.artasheskalantarianplays

import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.squareup.picasso.Cache
import com.squareup.picasso.Picasso
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.Locale

class ListScreenTest : AppTestSupport() {
    /**
     * Hamlet's image url names a file the test never creates; the refresh test uses the same url
     * as a Picasso memory-cache key.
     */
    private val hamlet = play("Hamlet", "http://plays.example/hamlet.mp3", imageUrl = "file:///missing/hamlet.jpg")
    private val macbeth = play("Macbeth", "http://plays.example/macbeth.mp3")

    /**
     * Returns once at least one row exists; tests needing a given row count wait for it again
     * themselves.
     */
    private fun loadedList(site: JSONObject): AudioListActivity {
        writePlayList(site.toString())
        val activity = launchList().get()
        idleUntil { rows(activity).isNotEmpty() }
        return activity
    }

    /**
     * One Boolean per visible row, true when its body background is the author text color. Every
     * row body must have a ColorDrawable background or the cast in rowBackgrounds throws.
     */
    private fun highlighted(activity: AudioListActivity) =
        rowBackgrounds(activity).map { it == ContextCompat.getColor(activity, R.color.author_text_color) }

    @Test
    fun startCreatesTheApplicationAndOpensTheListLayout() {
        writePlayList(site(macbeth).toString())
        val activity = launchList().get()
        // Picasso's singleton is already set right after launch, without waiting for any row.
        assertNotNull(Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.get(null))
        assertNotNull(activity.findViewById<RecyclerView>(R.id.my_recycler_view))
        assertTrue(activity.application is AudioApplication)
    }

    @Test
    fun playListShowsRowsWithGeneratedCoversInTurnAndHidesTheBusyIndicator() {
        // None of these plays has an image url, so every row gets a generated empty cover.
        val plays = (1..5).map { play("Play $it", "http://plays.example/$it.mp3") }
        val activity = loadedList(site(*plays.toTypedArray()))
        val rows = rows(activity)
        assertEquals((1..5).map { "Play $it" }, rows.map { it.text(R.id.playlist_item_title) })
        assertEquals("Author of Play 2", rows[1].text(R.id.playlist_item_author))
        assertEquals("Play 3", rows[2].text(R.id.playlist_item_play_image_label))
        val list = activity.findViewById<RecyclerView>(R.id.my_recycler_view)
        val covers = rows.map { (list.getChildViewHolder(it) as AudioListAdapter.ViewHolder).iconResId }
        // Four empty covers are used in turn, so the fifth row wraps back to cover1.
        assertEquals(listOf(R.drawable.empty_cover1, R.drawable.empty_cover2, R.drawable.empty_cover3,
            R.drawable.empty_cover4, R.drawable.empty_cover1), covers)
        val recycled = list.getChildViewHolder(rows[0]) as AudioListAdapter.ViewHolder
        (list.adapter as AudioListAdapter).bindViewHolder(recycled, 1)
        assertEquals(R.drawable.empty_cover2, recycled.iconResId)
        // Every row but the last shows its separator.
        assertEquals(listOf(true, true, true, true, false), rows.map { it.findViewById<View>(R.id.playlist_item_view_separator).visibility == View.VISIBLE })
        // The busy indicator is the only dialog shown during the load, and it is hidden once rows
        // are filled.
        val indicator = ShadowDialog.getShownDialogs().single()
        assertFalse(indicator.isShowing)
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "Success {item_category=METADATA, item_id=DownloadAndParseSucceeded}" })
    }

    @Test
    fun refreshDownloadsAgainAndClearsTheIconCaches() {
        val activity = loadedList(site(hamlet))
        // Puts a file in the disk cache folder and a bitmap in Picasso's memory cache, keyed by
        // Hamlet's image url plus a newline, so the refresh has something to clear.
        val picassoCache = File(activity.cacheDir, "picasso-cache").apply { mkdirs(); File(this, "icon").writeText("x") }
        val memory = Picasso.get().let { p -> Picasso::class.java.getDeclaredField("cache").apply { isAccessible = true }.get(p) as Cache }
        memory.set("file:///missing/hamlet.jpg\n", android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888))
        // The feed is rewritten before the refresh, so the second download returns two plays.
        writePlayList(site(hamlet, macbeth).toString())
        shadowOf(activity).clickMenuItem(R.id.action_refresh)
        idleUntil { rows(activity).size == 2 }
        assertEquals(listOf("Hamlet", "Macbeth"), rows(activity).map { it.text(R.id.playlist_item_title) })
        assertFalse(picassoCache.exists())
        assertEquals(null, memory.get("file:///missing/hamlet.jpg\n"))
    }

    @Test
    fun aboutShowsTheVersionAndItsButtonDismisses() {
        val activity = loadedList(site(macbeth))
        // The about menu item opens the latest dialog, which shows the version text, and its
        // dismiss button closes it.
        shadowOf(activity).clickMenuItem(R.id.action_about)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("4.0.0.74, 2021-06-04, OW", dialog.findViewById<android.widget.TextView>(R.id.app_version).text.toString())
        dialog.findViewById<View>(R.id.about_dialog_dismiss_btn).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun armenianFeedSetsTheLocaleInAnyCase() {
        // The default locale is shared across the process, so finally restores it even when an
        // assertion fails.
        val before = Locale.getDefault()
        try {
            // The language is given in capitals, yet the screen, the default locale and android's
            // own OK string all switch to hy.
            val activity = loadedList(site(macbeth, language = "ARMENIAN"))
            assertEquals("hy", activity.resources.configuration.locales[0].language)
            assertEquals("hy", Locale.getDefault().language)
            assertEquals("Լավ", activity.getString(android.R.string.ok))
        } finally {
            Locale.setDefault(before)
        }
    }

    @Test
    fun adsFollowShowAdsWithTheFeedsUnitOrTheDefault() {
        // The banner is the first child of adViewContainer, or null when the container is empty.
        fun banner(activity: AudioListActivity): AdView? =
            activity.findViewById<ViewGroup>(R.id.adViewContainer).let { if (it.childCount == 0) null else it.getChildAt(0) as AdView }
        // Lower-case "list" selects the list banner, and the feed's adUnitIdList replaces the
        // built-in unit id.
        val list = loadedList(site(macbeth, showAds = "list").put("adUnitIdList", "list-unit"))
        assertEquals("list-unit", banner(list)!!.adUnitId)
        assertEquals(AdSize.BANNER, banner(list)!!.adSize)
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.adViewLayout).visibility)
        shadowOf(list).clickMenuItem(R.id.action_refresh)
        // A refresh reloads the feed; waiting for the second success log makes sure the reload is
        // done before counting banners.
        idleUntil { ShadowLog.getLogsForTag("FirebaseAnalytics").count { it.msg.startsWith("Success") } == 2 }
        // Still one banner after the reload, so loading again does not add a second one.
        assertEquals(1, list.findViewById<ViewGroup>(R.id.adViewContainer).childCount)
        val both = loadedList(site(macbeth, showAds = "BOTH"))
        // Without adUnitIdList, BOTH uses the banner_ad_audio_list string resource.
        assertEquals(both.getString(R.string.banner_ad_audio_list), banner(both)!!.adUnitId)
        val none = loadedList(site(macbeth, showAds = "PLAYER"))
        // A player-only setting puts no banner on the list and hides its ad layout.
        assertEquals(null, banner(none))
        assertEquals(View.GONE, none.findViewById<View>(R.id.adViewLayout).visibility)
    }

    @Test
    fun coverOpensDetailsWhosePlayButtonOpensThePlayerPlaying() {
        // The second play has an empty cast and year -1 to reach the details dialog's empty cases.
        val activity = loadedList(site(hamlet, play("Tempest", "http://plays.example/t.mp3").put("cast", "").put("year", -1)))
        // Tapping the cover opens the details dialog rather than the player.
        rows(activity)[0].findViewById<View>(R.id.playlist_item_play_image).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        fun shown(id: Int) = dialog.findViewById<android.widget.TextView>(id).text.toString()
        // Producer and cast get labels, while author, title and year are shown as they are.
        assertEquals(listOf("Author of Hamlet", "Hamlet", "Producer: Producer of Hamlet", "Actors: Cast of Hamlet", "1990"),
            listOf(R.id.dialog_play_author, R.id.dialog_play_title, R.id.dialog_play_producer, R.id.dialog_play_actors, R.id.dialog_play_year).map(::shown))
        // The dialog's play button closes it and starts the player with IsPlaying true.
        dialog.findViewById<View>(R.id.dialog_play_btn).performClick()
        assertFalse(dialog.isShowing)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(AudioPlayerActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("IsPlaying", false))

        rows(activity)[1].findViewById<View>(R.id.playlist_item_play_image).performClick()
        val second = ShadowDialog.getLatestDialog()
        // An empty cast shows nothing, not even its label, and year -1 hides the year view.
        assertEquals("", second.findViewById<android.widget.TextView>(R.id.dialog_play_actors).text.toString())
        assertEquals(View.GONE, second.findViewById<View>(R.id.dialog_play_year).visibility)
        val now = SystemClock.uptimeMillis()
        // A touch at negative coordinates lies outside the dialog, and it cancels the dialog.
        second.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, -10f, -10f, 0))
        assertFalse(second.isShowing)
    }

    @Test
    fun rowOpensThePlayerPausedAndItsButtonPlaying() {
        val activity = loadedList(site(hamlet, macbeth, showAds = "BOTH"))
        // Tapping a row body opens the player with IsPlaying false.
        rows(activity)[1].performClick()
        val paused = shadowOf(activity).nextStartedActivity
        assertEquals(AudioPlayerActivity::class.java.name, paused.component!!.className)
        assertFalse(paused.getBooleanExtra("IsPlaying", true))
        assertEquals("Macbeth", JSONObject(paused.getStringExtra("playJson")!!).getString("title"))
        // siteInfoJson carries the header only: showAds is passed on and the audioplays array is
        // left out.
        val header = JSONObject(paused.getStringExtra("siteInfoJson")!!)
        assertEquals("BOTH", header.getString("showAds"))
        assertFalse(header.has("audioplays"))
        // The row's own play button opens the player playing.
        rows(activity)[0].findViewById<View>(R.id.playlist_item_play_button).performClick()
        assertTrue(shadowOf(activity).nextStartedActivity.getBooleanExtra("IsPlaying", false))
    }

    @Test
    fun rowOfThePlayingUrlIsHighlightedUntilPauseStopOrExitAndLeavesTheBusWithItsScreen() {
        // The playing row's url is carried by EventBus events. A started event lights the row
        // whose play has that url; paused, stopped and exit events clear all rows.
        writePlayList(site(hamlet, macbeth).toString())
        val screen = launchList()
        val activity = screen.get()
        idleUntil { rows(activity).size == 2 }
        EventBus.getDefault().post(AudioPlayerService.EventOnPlaybackStarted(Uri.parse("http://plays.example/macbeth.mp3")))
        // idleUntil returns without failing on timeout, so the assertEquals after it is what fails
        // the test.
        idleUntil { highlighted(activity) == listOf(false, true) }
        assertEquals(listOf(false, true), highlighted(activity))
        EventBus.getDefault().post(AudioPlayerService.EventOnPlaybackPaused())
        idleUntil { highlighted(activity) == listOf(false, false) }
        assertEquals(listOf(false, false), highlighted(activity))
        EventBus.getDefault().post(AudioPlayerService.EventOnPlaybackStarted(Uri.parse("http://plays.example/hamlet.mp3")))
        idleUntil { highlighted(activity) == listOf(true, false) }
        EventBus.getDefault().post(AudioPlayerService.EventOnPlaybackStopped())
        idleUntil { highlighted(activity) == listOf(false, false) }
        assertEquals(listOf(false, false), highlighted(activity))
        EventBus.getDefault().post(AudioPlayerService.EventOnPlaybackStarted(Uri.parse("http://plays.example/hamlet.mp3")))
        idleUntil { highlighted(activity) == listOf(true, false) }
        EventBus.getDefault().post(AudioPlayerService.EventOnExitRequested())
        idleUntil { highlighted(activity) == listOf(false, false) }
        assertEquals(listOf(false, false), highlighted(activity))
        // The adapter is the bus subscriber, so it is the object checked once the screen is
        // destroyed.
        val adapter = activity.findViewById<RecyclerView>(R.id.my_recycler_view).adapter
        screen.destroy()
        assertFalse(EventBus.getDefault().isRegistered(adapter))
    }

    @Test
    fun downloadFailuresAreLoggedAndLeaveTheListAsItWas() {
        // No feed file exists yet, so the first download fails.
        val activity = launchList().get()
        idleUntil { ShadowLog.getLogsForTag("FirebaseCrashlytics").isNotEmpty() }
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").single().msg.contains("Audio list Download failed"))
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any {
            it.msg == "Error {item_category=METADATA, item_id=DownloadFailed, item_name=gs://playerbucket.example/ow_shakespeare.json}"
        })
        // The busy indicator is hidden after a failure too.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // A feed padded past 1024 × 1024 bytes fails with a buffer-size error, and no rows appear.
        writePlayList(site(macbeth).toString() + " ".repeat(1024 * 1024))
        shadowOf(activity).clickMenuItem(R.id.action_refresh)
        idleUntil { ShadowLog.getLogsForTag("FirebaseCrashlytics").size == 2 }
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics")[1].msg.contains("maximum allowed buffer size"))
        assertTrue(rows(activity).isEmpty())

        writePlayList(site(macbeth).toString())
        shadowOf(activity).clickMenuItem(R.id.action_refresh)
        idleUntil { rows(activity).size == 1 }
        // After a good load of one row, a feed without audioplays and then text that is not JSON
        // each log one more error. Macbeth's row stays through both.
        writePlayList(site(macbeth).apply { remove("audioplays") }.toString())
        shadowOf(activity).clickMenuItem(R.id.action_refresh)
        idleUntil { ShadowLog.getLogsForTag("FirebaseCrashlytics").size == 3 }
        writePlayList("{ not json")
        shadowOf(activity).clickMenuItem(R.id.action_refresh)
        idleUntil { ShadowLog.getLogsForTag("FirebaseCrashlytics").size == 4 }
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics")[3].msg.startsWith("Could not get the play list"))
        assertEquals(listOf("Macbeth"), rows(activity).map { it.text(R.id.playlist_item_title) })
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aThrowWhileStartingTheDownloadShowsAnErrorDialogThatClosesTheScreen() {
        // Without storage.root the download cannot start; the error dialog's OK button then
        // finishes the list screen.
        System.clearProperty("storage.root")
        val activity = launchList().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.no_connection_dialog_message),
            dialog.findViewById<android.widget.TextView>(R.id.error_dialog_message).text.toString())
        dialog.findViewById<View>(R.id.error_dialog_OK_btn).performClick()
        assertTrue(activity.isFinishing)
    }
}
