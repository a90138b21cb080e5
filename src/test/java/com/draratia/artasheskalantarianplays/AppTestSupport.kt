package com.draratia.artasheskalantarianplays

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draratia.artasheskalantarianplays.util.Preferences
import com.squareup.picasso.Picasso
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/**
 * What Android does for the app under Robolectric: the storage folder, the launcher intent, the
 * service that bindService reaches, the device's media player; and the statics that outlive one
 * test in a sandbox.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
abstract class AppTestSupport {
    @get:Rule
    val folder = TemporaryFolder()

    val app: AudioApplication get() = RuntimeEnvironment.getApplication() as AudioApplication

    @Before
    fun pointStorageAtTestFolder() {
        System.setProperty("storage.root", folder.root.path)
    }

    @After
    fun resetStatics() {
        System.clearProperty("storage.root")
        setStatic(Picasso::class.java, "singleton", null)
        setStatic(EventBus::class.java, "defaultInstance", null)
        setStatic(Preferences::class.java, "prefs", null)
        setStatic(NotificationPanel::class.java, "sMediaSession", null)
        setStatic(AudioPlayerActivity::class.java, "mLastRegisteredPlayer", null)
        setStatic(AudioPlayerService::class.java, "instance", null)
    }

    private fun setStatic(owner: Class<*>, name: String, value: Any?) {
        owner.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }

    fun play(title: String, url: String, chapters: List<Pair<String, String>> = emptyList(), imageUrl: String? = null) =
        JSONObject().put("title", title).put("author", "Author of $title").put("producer", "Producer of $title")
            .put("cast", "Cast of $title").put("url", url).put("year", 1990).put("imageUrl", imageUrl)
            .put("chapters", JSONArray(chapters.map { JSONObject().put("chaptername", it.first).put("chapterlocation", it.second) }))

    fun site(vararg plays: JSONObject, showAds: String = "NONE", language: String = "English") =
        JSONObject().put("title", "Plays").put("description", "Radio plays").put("version", 3)
            .put("language", language).put("showAds", showAds).put("audioplays", JSONArray(plays.toList()))

    fun writePlayList(text: String): File =
        File(folder.root, "playerbucket.example/ow_shakespeare.json").apply { parentFile!!.mkdirs(); writeText(text) }

    /** Android's start: the manifest's launcher intent, which Robolectric resolves and creates. */
    fun launchList(): ActivityController<AudioListActivity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(AudioListActivity::class.java, intent).setup()
    }

    /** Runs the main looper until the condition holds; the storage stand-in reads on another thread. */
    fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            idle()
            if (condition() || System.currentTimeMillis() > end) return
            Thread.sleep(10)
        }
    }

    fun rows(activity: Activity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.my_recycler_view)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun rowBackgrounds(activity: Activity) =
        rows(activity).map { (it.findViewById<View>(R.id.playlist_item_body).background as ColorDrawable).color }

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The device's media player knows the play at url as duration ms long. */
    fun mediaInfo(url: String, duration: Int) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(duration, 0))
    }

    /**
     * Android's part of binding: it creates the service, starts it as its onCreate asks, and hands
     * its onBind binder to bindService.
     */
    fun serviceForBinding(): ServiceController<AudioPlayerService> {
        val controller = Robolectric.buildService(AudioPlayerService::class.java).create().startCommand(0, 1)
        val binder = controller.get().onBind(Intent(app, AudioPlayerService::class.java))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioPlayerService::class.java), binder)
        return controller
    }

    lateinit var player: AudioPlayerActivity
    lateinit var service: AudioPlayerService

    /** Opens the player screen on a newly bound service and lets it connect and prepare. */
    fun openPlayer(play: JSONObject, isPlaying: Boolean = true, site: JSONObject = site()) {
        service = serviceForBinding().get()
        reopenPlayer(play, isPlaying, site)
    }

    /** Opens the player screen on the service that is already bound and lets it connect. */
    fun reopenPlayer(play: JSONObject, isPlaying: Boolean = true, site: JSONObject = site()) {
        player = Robolectric.buildActivity(AudioPlayerActivity::class.java, playerIntent(site, play, isPlaying)).setup().get()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun passTime(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    fun playerIntent(site: JSONObject, play: JSONObject, isPlaying: Boolean) =
        Intent(app, AudioPlayerActivity::class.java).putExtra("siteInfoJson", site.toString())
            .putExtra("playJson", play.toString()).putExtra("IsPlaying", isPlaying)
}
