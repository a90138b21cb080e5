/*
 * Shows a list of audio plays described by a JSON document kept in Firebase Storage. onCreate sets
 * up analytics, the layout and the RecyclerView, then starts the download. Its success listener
 * parses the bytes into AudioSiteData, and processPlayList applies the language, fills a reused
 * AudioListAdapter, marks any playing item and decides whether to show the banner ad. The success
 * and failure paths both hide the busy indicator that the download shows. Between onStart and
 * onStop the activity listens on EventBus, turning item clicks into a launch of
 * AudioPlayerActivity and exit requests into unselecting the current row.
 */
package com.draratia.artasheskalantarianplays

import android.app.ActivityOptions
import android.app.Dialog
import android.content.Intent
import android.net.http.HttpResponseCache
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Pair
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.draratia.artasheskalantarianplays.util.BusyIndicator
import com.draratia.artasheskalantarianplays.util.Constants
import com.draratia.artasheskalantarianplays.util.FBAnalyticsHelper
import com.draratia.artasheskalantarianplays.util.Helper
import com.draratia.artasheskalantarianplays.util.Preferences
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.storage.FirebaseStorage
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException

class AudioListActivity : ActivityBase() {
    /**
     * Shown when a download starts, and hidden when its result or failure is processed and again
     * in onDestroy.
     */
    private val mBusyIndicator = BusyIndicator()
    /**
     * Created from the first successfully parsed playlist and reused by later refreshes, so it
     * stays null until a download has succeeded.
     */
    private var mListAdapter: AudioListAdapter? = null
    private var mRecyclerView: RecyclerView? = null
    /**
     * Taken from AudioApplication in onCreate; the download callbacks dereference it with !!, so
     * it must be set before they run.
     */
    private var mTracker: FirebaseAnalytics? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Preferences.setAppContext(applicationContext)
        val application = application as AudioApplication
        mTracker = application.firebaseAnalytics
        setContentView(R.layout.activity_audio_list)

        // The result comes back through Task listeners, which Firebase runs on the main thread, so
        // they cannot run before onCreate returns; the RecyclerView below is therefore set up
        // before processPlayList uses it.
        startNetworkConnection(false)

        mRecyclerView = findViewById(R.id.my_recycler_view)
        assert(mRecyclerView != null)
        mRecyclerView!!.setHasFixedSize(true)

        val layoutManager = LinearLayoutManager(this)
        mRecyclerView!!.layoutManager = layoutManager

        setupHttpResponseCache()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Covers a download whose callback has not arrived by the time the screen is destroyed.
        mBusyIndicator.hideBusyIndicator()
        // The adapter registered itself with the bus; it leaves with its screen.
        mListAdapter?.let { EventBus.getDefault().unregister(it) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_audio_list, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        val id = item.itemId

        if (id == R.id.action_refresh) {
            item.setTitle(R.string.action_refresh)
            forceRefreshPlayList()
            return true
        }

        if (id == R.id.action_about) {
            item.setTitle(R.string.action_about)
            showAboutDialog()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Registration here is paired with the unregister in onStop, so events arrive only while the
     * activity is started and EventBus never sees a second register call for the same subscriber.
     */
    override fun onStart() {
        Log.i(LOG_TAG, "onStart")
        super.onStart()

        // Register EventBus to receive events
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        Log.i(LOG_TAG, "onStop")
        super.onStop()

        // Writes the cache's buffered operations to the filesystem as the activity leaves the
        // foreground.
        flushHttpResponseCache()

        // Unregister EventBus when stopping the Activity
        EventBus.getDefault().unregister(this)
    }

    /**
     * Flushes the HTTP cache, then downloads again with forceRefresh set, which makes
     * processPlayList clear the icon caches before it shows the new list.
     */
    private fun forceRefreshPlayList() {
        flushHttpResponseCache()
        startNetworkConnection(true)
    }

    /**
     * Installs a 1 MiB HTTP response cache under the app's cache directory; if installation throws
     * IOException, the error is only logged to Crashlytics and the screen runs without a cache.
     */
    private fun setupHttpResponseCache() {
        try {
            val httpCacheDir = File(cacheDir, "http")
            val httpCacheSize = (1 * 1024 * 1024).toLong() // 1 MiB
            HttpResponseCache.install(httpCacheDir, httpCacheSize)
        } catch (e: IOException) {
            val errLog = "AudioListActivity, HTTP response cache installation failed, exception = $e"
            FirebaseCrashlytics.getInstance().log(errLog)
        }
    }

    /**
     * getInstalled returns null when setupHttpResponseCache failed, and then the flush is skipped.
     */
    private fun flushHttpResponseCache() {
        val cache = HttpResponseCache.getInstalled()
        cache?.flush()
    }

    /**
     * Only exceptions thrown while starting the download reach this catch and its finishing error
     * dialog; a failed transfer is reported later through processFailure, which shows no dialog.
     */
    private fun startNetworkConnection(forceRefresh: Boolean) {
        try {
            downloadPlayList(forceRefresh)
        } catch (e: Exception) {
            Helper.showGenericErrorDialogToFinishActivity(resources.getString(R.string.no_connection_dialog_message), this)
        }

    }

    /**
     * Builds a title-less, cancelable dialog showing BuildConfig.VERSION_NAME, closed by its
     * button or by cancelling.
     */
    private fun showAboutDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_about)
        dialog.setCancelable(true)
        val versionTV = dialog.findViewById<TextView>(R.id.app_version)
        versionTV.text = BuildConfig.VERSION_NAME
        val dialogButton = dialog.findViewById<Button>(R.id.about_dialog_dismiss_btn)
        // For close button we don't need all caps
        dialogButton.transformationMethod = null
        dialogButton.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * AudioPlayerService.instance is null when no service is running; while audio is playing,
     * playbackUrl is expected to be non-null, because the !! throws otherwise.
     */
    private fun showCurrentPlaybackInAdapter(adapter: AudioListAdapter) {
        val audioService = AudioPlayerService.instance
        if (audioService != null && audioService.isAudioPlaying) {
            // Audio is playing, mark the item with the currently play URL as playing
            val playbackUrl = audioService.playbackUrl
            adapter.showUrlAsPlaying(playbackUrl!!)
        }
    }

    /**
     * Runs on the posting thread. Until a playlist has been parsed there is no adapter and nothing
     * to unselect.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEvent(eventOnExitRequested: AudioPlayerService.EventOnExitRequested) {
        Log.i(LOG_TAG, "StateDebug: EventBus: AudioPlayer.eventOnExitRequested")
        assert(mListAdapter != null)
        mListAdapter?.unselectCurrentItem()
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEvent(itemClickedEvent: AudioListAdapter.ItemClickedEvent) {
        // Start Player activity and pass information about the play we selected
        val intent = Intent(applicationContext, AudioPlayerActivity::class.java)
        intent.putExtra(Constants.EXTRA_KEY_SITE_DATA_JSON, itemClickedEvent.siteData)
        intent.putExtra(Constants.EXTRA_KEY_BUNDLE_PLAY_JSON, itemClickedEvent.currentPlayStr)
        intent.putExtra(Constants.EXTRA_KEY_SHOULD_START_PLAYING, itemClickedEvent.startToPlay)

        // Shared-element transitions need API 21 or later; without the title or author view, the
        // player starts with no animation. Each view is paired with a transition name taken from
        // string resources.
        if (Build.VERSION.SDK_INT >= 21 && itemClickedEvent.titleView != null && itemClickedEvent.authorView != null) {
            val animAuthorName = getString(R.string.play_author_for_animation)
            val animPlayName = getString(R.string.play_name_for_animation)
            val animPlayPauseBtn = getString(R.string.play_pause_button_for_animation)
            val authorNamePair = Pair<View, String>(itemClickedEvent.authorView, animAuthorName)
            val playNamePair = Pair<View, String>(itemClickedEvent.titleView, animPlayName)
            val playPauseBtnPair = Pair<View, String>(itemClickedEvent.buttonView, animPlayPauseBtn)
            val transitionOptions = ActivityOptions.makeSceneTransitionAnimation(this, authorNamePair, playNamePair, playPauseBtnPair).toBundle()
            startActivity(intent, transitionOptions)
        } else {
            startActivity(intent)
        }
    }

    /**
     * getBytes fails the task if the file is larger than the 1 MiB limit, so the playlist must
     * stay under that size. The bytes are decoded as UTF-8, and the url is passed on only for
     * error text.
     */
    private fun downloadPlayList(forceRefresh: Boolean) {
        mBusyIndicator.showBusyIndicator(this)

        val storage = FirebaseStorage.getInstance()
        val url = "gs://playerbucket.example/ow_shakespeare.json"

        val storageRef = storage.getReferenceFromUrl(url)

        val ONE_MEGABYTE = (1024 * 1024).toLong()
        storageRef.getBytes(ONE_MEGABYTE)
            .addOnSuccessListener { bytes -> processResult(String(bytes, Charsets.UTF_8), forceRefresh, url) }
            .addOnFailureListener { exception -> processFailure(exception) }
    }

    /**
     * Logs the error to Crashlytics and analytics; the finally hides the busy indicator even if
     * logging throws.
     */
    private fun processFailure(error: Exception?) {
        try {
            val errorMsg = "AudioListActivity, Audio list Download failed, error = $error"
            FirebaseCrashlytics.getInstance().log(errorMsg)
            FBAnalyticsHelper.logError(mTracker!!, FBAnalyticsHelper.Categories.METADATA, "DownloadFailed", "gs://playerbucket.example/ow_shakespeare.json")
        } finally {
            mBusyIndicator.hideBusyIndicator()
        }
    }

    /**
     * A null result from parseAudioSiteDataFromJson leaves the list unchanged and logs nothing. A
     * JSONException is logged with the url, and other exceptions propagate after the finally hides
     * the indicator.
     */
    private fun processResult(json: String, forceRefresh: Boolean, url: String) {
        try {
            val siteData = AudioSiteData.parseAudioSiteDataFromJson(JSONObject(json))
            siteData?.let { data -> processPlayList(data, forceRefresh) }
        } catch (e: JSONException) {
            val errText = String.format("Could not get the play list from url %s", url)
            FirebaseCrashlytics.getInstance().log("$errText error = $e")
        } finally {
            mBusyIndicator.hideBusyIndicator()
        }
    }

    private fun processPlayList(audioSiteData: AudioSiteData, forceRefresh: Boolean) {
        val lang = audioSiteData.language
        val titleDescription = String.format("Title: %s, Description: %s", audioSiteData.title, audioSiteData.description)
        Log.i(LOG_TAG, titleDescription)
        val versionLanguage = String.format("The JSON version  is: %s, language: %s", audioSiteData.version, audioSiteData.language)
        Log.i(LOG_TAG, versionLanguage)

        // The match ignores case, so for example "HY" or "armenian" switches the locale to hy; the
        // options menu is then rebuilt so that its titles are read again.
        if ("Armenian".equals(lang, ignoreCase = true) || "hy".equals(lang, ignoreCase = true)) {
            Log.i(LOG_TAG, "Setting language to Armenian as requested")
            Helper.setLanguageLocale("hy", this)
            invalidateOptionsMenu()
        }

        if (forceRefresh) {
            // Update/invalidate Icon image cache
            invalidateIconCache(audioSiteData)
        }

        if (mListAdapter == null) {
            mListAdapter = AudioListAdapter(this)
        }

        assert(mListAdapter != null)

        // Refreshes reuse the same adapter and only replace its data.
        mListAdapter!!.setAudioSiteData(audioSiteData)
        assert(mRecyclerView != null)

        // Assign adapter to the list
        mRecyclerView!!.adapter = mListAdapter

        // If audio is currently playing, display information about it
        showCurrentPlaybackInAdapter(mListAdapter!!)

        FBAnalyticsHelper.logSuccess(mTracker!!, FBAnalyticsHelper.Categories.METADATA, "DownloadAndParseSucceeded", null)

        // If the downloaded json specifies on what page to display ad - start it for this page
        // or stop.
        val showOnList = audioSiteData.adLocation!!.showOnList()
        val adUnit = audioSiteData.adUnitIdList!!
        startAds(adUnit, showOnList, R.string.banner_ad_audio_list)
    }

    /**
     * Clears the whole Helper cache first, and does so even when audioSiteData is null. It then
     * invalidates each play's icon URL; a null play list returns early, and plays without an
     * imageUrl are skipped.
     */
    private fun invalidateIconCache(audioSiteData: AudioSiteData?) {
        Helper.clearCache(applicationContext)

        if (audioSiteData ==null) {
            return
        }

        val infoList = audioSiteData.audioPlayInfoList ?: return
        for (info in infoList) {
            val imageUrl = info.imageUrl ?: continue
            invalidateIcon(imageUrl)
        }
    }

    private fun invalidateIcon(url: String) {
        Helper.invalidateCachedIcon(url)
    }

    companion object {
        private const val LOG_TAG = "AudioListActivity"
    }
}
