package com.draratia.artasheskalantarianplays

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import com.draratia.artasheskalantarianplays.util.Constants
import com.draratia.artasheskalantarianplays.util.FBAnalyticsHelper
import com.draratia.artasheskalantarianplays.util.Preferences
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.IOException

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

/**
 * AudioPlayerService takes care of all the details of managing the MediaPlayer
 * for the purpose of playing content through the service.
 *
 * Clients bind to the service to control playback; notification actions reach the
 * service through onStartCommand.  The service runs in the foreground while a
 * notification is shown, and holds a wifi lock while playing.
 */
class AudioPlayerService : Service(), IAudioPlaybackControl {
    private var mIsBound: Boolean = false
    private var mMediaPlayer: MediaPlayer? = null
    /**
     * True only between onPrepared and the next reset or cleanup. startPlayer and the completion
     * listener depend on it.
     */
    private var mMediaPlayerPrepared: Boolean = false
    /**
     * Kept after stop and reset. It is replaced by savePlayInfo, and cleared when the player fails
     * to load or play it.
     */
    private var mAudioPlaybackUrl: Uri? = null
    private var mTracker: FirebaseAnalytics? = null
    private var mWifiLock: WifiManager.WifiLock? = null
    private var mShouldPlayAfterSeek: Boolean = false
    /** Set by a Pause action that rebuilds the player, so the prepared listener pauses it. */
    private var mPauseWhenPrepared: Boolean = false

    // Cached site and play info to avoid parsing again and again
    private var mAudioSiteInfoString: String? = null
    /**
     * These hold json text, cached so that notifications can be rebuilt without converting the
     * objects again.
     */
    private var mAudioPlayInfoString: String? = null

    /**
     * EventOnComplete in the case of playing to the end of an audio
     */
    class EventOnComplete


    /**
     * EventOnError
     */
    inner class EventOnError(val mWhat: Int, val mExtra: Int)

    /**
     * EventOnPrepared
     *  Posted when player finished preparations or an already prepared url is reused
     */
    inner class EventOnPrepared

    /**
     * EventOnSeekComplete
     */
    class EventOnSeekComplete(val isAudioPlaying: Boolean)

    /**
     * EventOnPlaybackStarted
     */
    class EventOnPlaybackStarted(val playbackUrl: Uri?)

    /**
     * EventOnPlaybackPaused
     */
    class EventOnPlaybackPaused

    /**
     * EventOnPlaybackStopped
     */
    class EventOnPlaybackStopped

    /**
     * EventOnExitRequested
     *
     * Indicates a notification requested the service to exit
     */
    class EventOnExitRequested

    /**
     * Bound clients get the service itself as IAudioPlaybackControl.
     */
    private val mBinder = ServiceBinder()
    inner class ServiceBinder : Binder() {
        val service: IAudioPlaybackControl
            get() = this@AudioPlayerService
    }

    companion object {
        private const val LOG_TAG = "AudioPlayerService"
        /**
         * Every startForeground call uses this id, so each new notification replaces the previous
         * one.
         */
        private const val NOTIFICATION_ID = 2

        /** Provides a singleton instance for the audioPlayerService  */
        var instance: AudioPlayerService? = null
            private set
    }

    /**
     * onStartCommand handles the actions requested from the notification (play, pause, exit, noop).
     *
     * If service is restarted, a new player is created and initialized here from the play and site info
     * passed in the extras.  START_REDELIVER_INTENT is returned for that purpose.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Log.v(
            LOG_TAG, String.format(
                "onStartCommand: flags: %d, startId: %d",
                flags, startId
            )
        )
        // Set on every start command and cleared in onDestroy.
        instance = this

        val bundle = intent.extras

        // An intent without extras falls through and returns START_REDELIVER_INTENT.
        bundle?.apply {
            val actionStr = getString(Constants.EXTRA_KEY_ACTION)

            // Handle null actions to avoid crashing ever
            if (actionStr == null) {
                Log.e(LOG_TAG, "Action should not be null $LOG_TAG:onStartCommand")
                // A missing action is logged rather than thrown, and the intent is not
                // redelivered.
                return Service.START_NOT_STICKY
            }

            when (actionStr) {
                Constants.EXTRA_VALUE_ACTION_PLAY -> {
                    Log.v(LOG_TAG, "Request from notification to start playing")

                    // No player means the service was recreated after being destroyed. The player
                    // is rebuilt from the play and site json in the extras.
                    if (mMediaPlayer != null) {
                        startPlayer()
                    } else {
                        mPauseWhenPrepared = false
                        initForRestart(bundle)
                    }
                }
                Constants.EXTRA_VALUE_ACTION_PAUSE -> {
                    Log.v(LOG_TAG, "Request from notification to pause the player")

                    if (mMediaPlayer != null) {
                        pausePlayer()
                    } else {
                        // Pause with no player rebuilds it in the same way as Play, but leaves it
                        // paused once prepared.
                        mPauseWhenPrepared = true
                        initForRestart(bundle)
                    }
                }
                Constants.EXTRA_VALUE_ACTION_EXIT -> {
                    Log.v(LOG_TAG, "Request from notification to exit")
                    // The notification and foreground state are cleared before listeners hear of
                    // the exit and the service stops.
                    stopNotification()
                    EventBus.getDefault().post(EventOnExitRequested())
                    stopSelf()
                    return Service.START_NOT_STICKY
                }
                Constants.EXTRA_VALUE_ACTION_NOOP -> {
                    Log.v(LOG_TAG, "Ignoring the disabled button was click")
                    // Noop changes nothing, and the intent is still redelivered if the service
                    // restarts.
                    return Service.START_REDELIVER_INTENT
                }
                else -> throw IllegalArgumentException("Invalid audioPlayer action: $actionStr")
            }
        }

        return Service.START_REDELIVER_INTENT
    }

    /**
     * Re-initializes mediaplayer.  This is used when we are restarting a service
     * caused by user action such as notification pause/play
     */
    private fun initForRestart(bundle: Bundle) {
        // extract info from audioplay and send it along before player init
        val playInfoStr = bundle.getString(Constants.EXTRA_KEY_BUNDLE_PLAY_JSON)
        Log.i(LOG_TAG, "Extras: Play info from extras is $playInfoStr")
        val siteInfoStr = bundle.getString(Constants.EXTRA_KEY_SITE_DATA_JSON)
        Log.i(LOG_TAG, "Extras: Site info from extras is $siteInfoStr")

        if (!initPlayerForRestartingService(siteInfoStr, playInfoStr))
            Log.w(LOG_TAG, "Failed to initi player for restart service")
    }

    private fun stopNotification() {
        stopForeground(true)
        NotificationPanel.cancelNotification(this)
    }

    /**
     * Re-inits player after it has been destroyed due to service being stopped
     */
    private fun initPlayerForRestartingService(siteInfoStr: String?, playInfoStr: String?): Boolean {
        // An existing player is kept as is, and the extras are not parsed.
        if (mMediaPlayer != null) return true

        Log.i(LOG_TAG, "Reinitializing player as the service has died")

        // The player is created before the extras are checked, so it exists even when this returns
        // false.
        createPlayer()

        if (playInfoStr == null || siteInfoStr == null) return false

        val audioPlay: AudioPlayInfo
        val audioSiteData = AudioSiteData()

        try {
            audioPlay = AudioPlayInfo.parseAudioPlayFromJson(JSONObject(playInfoStr))
        } catch (e: JSONException) {
            FirebaseCrashlytics.getInstance().log("Unable to parse play from json, exception = $e")
            return false
        }

        try {
            audioSiteData.parseAudioSiteHeader(JSONObject(siteInfoStr))
        } catch (e: JSONException) {
            FirebaseCrashlytics.getInstance().log("Unable to pasrse site date from json, exception = $e")
            return false
        }

        initPlayer(this, audioSiteData, audioPlay)

        return true
    }

    /**
     * Called by OS when service is first created.
     */
    override fun onCreate() {
        super.onCreate()
        mIsBound = false

        // This assumes the application class is AudioApplication. Any other class makes the cast
        // throw.
        mTracker = (application as AudioApplication).firebaseAnalytics

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(LOG_TAG, "Start the service with startService on Android O and above")
            // Starting itself keeps the service alive after all clients unbind. A service that is
            // only bound is destroyed when the last client unbinds. It is not started as a
            // foreground service, which must call startForeground within seconds: that happens
            // only once playback starts.
            startService(Intent(this, AudioPlayerService::class.java))
        } else {
            Log.i(LOG_TAG, "Start the service with startService Android vestions below O")
            startService(Intent(this, AudioPlayerService::class.java))
        }
    }

    /**
     * Called when service is being destroyed.  Releases the player.
     */
    override fun onDestroy() {
        Log.v(LOG_TAG, "onDestroy")
        mIsBound = false
        instance = null
        releaseWiFiLock()
        cleanUpPlayer()
    }

    /**
     * Allows clients to access mediaplayer inside service
     */
    override fun onBind(intent: Intent): IBinder {
        Log.v(LOG_TAG, "onBind")
        // While mIsBound is true, the prepared listener does not start playback on its own.
        mIsBound = true

        processNewBind()

        // Let the activity controls with player directly
        return mBinder
    }

    /**
     * Marks the service as bound and forwards call to super
     */
    override fun onRebind(intent: Intent) {
        Log.v(LOG_TAG, "onRebind")
        mIsBound = true
        super.onRebind(intent)
    }

    /**
     * Called from onBind to initialize services for a new client
     */
    private fun processNewBind() {
        createPlayer()
    }

    override fun onUnbind(intent: Intent): Boolean {
        Log.v(LOG_TAG, "onUnBind")
        // Returning true makes later binds arrive at onRebind instead of onBind. mIsBound is not
        // cleared here.
        return true
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        Log.v(LOG_TAG, "onTaskRemoved")
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Initializes MediaPlayer object for playing.
     *
     * If the url is the same as the one already set, the prepare step is skipped and
     * the prepared event is posted right away.  Otherwise the play position of the previous
     * url is saved, the player is reset and prepared asynchronously.
     */
    override fun initPlayer(
        context: Context, siteInfo: AudioSiteHeaderData, audioPlayInfo: AudioPlayInfo
    ): Boolean {
        // Captured before savePlayInfo overwrites mAudioPlaybackUrl. With no earlier url this is
        // an empty Uri, so the save-and-reset block below is skipped on the first init.
        val oldPlaybackUrl = mAudioPlaybackUrl ?: Uri.parse("")

        // This replaces mAudioPlaybackUrl, which the comparison below then checks against the old
        // value.
        savePlayInfo(audioPlayInfo)
        saveSiteInfo(siteInfo)

        // Only the host and path are compared, ignoring case. For example, the same path with a
        // different query string counts as the same url and skips prepare.
        if (mAudioPlaybackUrl != null && mAudioPlaybackUrl!!.host.equals(oldPlaybackUrl.host, ignoreCase = true)
            && mAudioPlaybackUrl!!.path.equals(oldPlaybackUrl.path, ignoreCase = true)) { // Remaining player info can be different, but we compare on host and path
            Log.i(LOG_TAG, "url was the same, skipping player prepare step")

            this.postOnPreparedEvent()

            return true
        }

        Log.i(LOG_TAG, "We had a different url or it was null")
        try {
            // The old position is read and saved before resetMediaPlayer. Resetting first would
            // turn both currentPosition and duration into values for an empty player.
            if (oldPlaybackUrl.toString().isNotEmpty()) {
                // Based on what has been playing, save the play position for the previous position
                if (currentPlayPosition != 0)
                    savePlayLocation(oldPlaybackUrl, currentPlayPosition)

                resetMediaPlayer()
            }

            // Attributes are set again because reset clears them.
            setStreamType()
            mMediaPlayer!!.setDataSource(mAudioPlaybackUrl.toString())
        } catch (e: IOException) {
            FirebaseCrashlytics.getInstance().log("Media player initialization failed, exception = $e")
            e.printStackTrace()
            // The player holds no url now, so a retry with the same url prepares it again.
            mAudioPlaybackUrl = null
            return false
        }

        // Prepare is done best with async
        Log.d(LOG_TAG, "Calling perpareAsync")
        // The url must reach onPrepared before playback can begin. startPlayer is ignored until
        // the prepared listener sets mMediaPlayerPrepared.
        mMediaPlayer!!.prepareAsync()
        return true
    }

    private fun saveSiteInfo(siteInfo: AudioSiteHeaderData) {
        try {
            val jsonInfo = siteInfo.convertBasicFieldsToJson()
            mAudioSiteInfoString = jsonInfo.toString()
        } catch (e: JSONException) {
            FirebaseCrashlytics.getInstance().log("Unable to convert audioPlay to json!, exception = $e")
            Log.e(LOG_TAG, "Unable to convert audioPlay to json!")
            e.printStackTrace()
        }
    }

    private fun savePlayInfo(audioPlayInfo: AudioPlayInfo) {
        mAudioPlaybackUrl = Uri.parse(audioPlayInfo.url)

        try {
            val jsonInfo = audioPlayInfo.convertToJson()
            mAudioPlayInfoString = jsonInfo.toString()
        } catch (e: JSONException) {
            FirebaseCrashlytics.getInstance().log("Unable to convert audioPlay to json!, exception = $e")
            Log.e(LOG_TAG, "Unable to convert audioPlay to json!")
            e.printStackTrace()
        }
    }

    /**
     * Returns mediaplayer to uninitialized state to prepare for next media
     */
    private fun resetMediaPlayer() {
        Log.v(LOG_TAG, "PlayDuration: Media player was reset")

        // This is cleared first, so any start request made during and after the reset is ignored
        // until the next prepare completes.
        mMediaPlayerPrepared = false

        // stopPlayer also posts EventOnPlaybackStopped and releases the wifi lock.
        stopPlayer()
        mMediaPlayer!!.reset()

        stopNotification()
    }

    /**
     * Starts the mediaplayer to play if it is prepared.
     *
     * Wifi lock is achieved from here
     */
    override fun startPlayer() {
        // Without this guard, start on an unprepared MediaPlayer puts it into an error state.
        if (!mMediaPlayerPrepared) {
            Log.w(LOG_TAG, "Requested to play, but media player is not prepared. Ignoring the request")
            return
        }

        mMediaPlayer!!.start()
        Log.i(LOG_TAG, "PlayDuration: Player started")

        EventBus.getDefault().post(EventOnPlaybackStarted(mAudioPlaybackUrl))

        // The DISABLED notification below is shown immediately. About 900 ms later, if still
        // playing, it is replaced by the PLAYING one, which carries the current position.
        Handler(Looper.getMainLooper()).postDelayed({
            if (isAudioPlaying) setupNotification(true)
        }, 900)

        showDisabledNotification()

        setWiFiLock(this)
    }

    private fun showDisabledNotification() {
        // Disabled notification is shown until the player state settles
        val newNotification = NotificationPanel.getNotification(
            this, NotificationPanel.NotificationState.DISABLED,
            mAudioSiteInfoString, mAudioPlayInfoString, -1
        )

        if (newNotification != null) {
            Log.i(LOG_TAG, "Switch to foreground service")
            startForeground(NOTIFICATION_ID, newNotification)
        }
    }

    /**
     * Pause playing, but do not release any resources
     *
     * Internally we also release the wifi lock and save the play location
     */
    override fun pausePlayer() {
        // The paused event, the PAUSED notification and the lock release happen even when nothing
        // is playing. Only the pause and the position save depend on isAudioPlaying.
        EventBus.getDefault().post(EventOnPlaybackPaused())

        setupNotification(false)

        releaseWiFiLock()

        if (isAudioPlaying) {
            mMediaPlayer!!.pause()
            savePlayLocation(this.currentPlayPosition)
            Log.i(LOG_TAG, "PlayDuration: Player paused")
        } else {
            Log.i(LOG_TAG, "PlayDuration: Player NOT paused as it is not playing")
        }
    }

    /**
     * Stops playing entirely
     */
    override fun stopPlayer() {
        // This requires a created player and throws if mMediaPlayer is null.
        mMediaPlayer!!.stop()
        Log.i(LOG_TAG, "PlayDuration: Player stopped")

        EventBus.getDefault().post(EventOnPlaybackStopped())

        releaseWiFiLock()
    }

    /**
     * Seeks to the position specified in msec specified on argument.
     * Playing continues after seek if the player is playing now.
     *
     * Note that when seekTo is called, we need to wait for OnSeekComplete event to fire.
     */
    override fun seekToLocation(msec: Int) {
        seekToLocation(msec, isAudioPlaying)
    }

    /**
     * Seeks to the location and plays after seek is complete if shouldPlayAfterSeek is set
     */
    override fun seekToLocation(msec: Int, shouldPlayAfterSeek: Boolean) {
        Log.i(
            LOG_TAG, String.format(
                "Player seek called to %d msec, and it should play after seek is %b",
                msec, shouldPlayAfterSeek
            )
        )
        // This is read back in the seek-complete listener. A later seek overwrites it before an
        // earlier one completes.
        mShouldPlayAfterSeek = shouldPlayAfterSeek

        // The notification stays DISABLED until the seek-complete listener calls startPlayer or
        // pausePlayer, which replaces it.
        showDisabledNotification()

        mMediaPlayer!!.seekTo(msec)
    }

    /**
     * Returns the current duration for played content pointed to by mediaplayer.
     * If media player is not initialized, return 0.
     */
    override val playDuration: Int
        get() {
            return mMediaPlayer?.duration ?: 0
        }

    /**
     * Returns the current play position that player is at
     */
    override val currentPlayPosition: Int
        get() {
            return mMediaPlayer?.currentPosition ?: 0
        }

    /**
     * Return whether the audio is playing at the time of the request
     */
    override val isAudioPlaying: Boolean
        get() {
            return mMediaPlayer != null && mMediaPlayer!!.isPlaying
        }

    /**
     * Returns the URL that audio player was initialized with.
     * URL is not reset when player is stopped.
     */
    override val playbackUrl: Uri?
        get() {
            return mAudioPlaybackUrl
        }

    override fun cleanUpPlayer() {
        Log.i(LOG_TAG, "Player cleanup")

        if (mMediaPlayer != null) {
            // Stop the player if still running to follow cleanup best practisices
            mMediaPlayer!!.stop()
            // After release the object cannot be reused. Nulling it lets createPlayer build a new
            // one.
            mMediaPlayer!!.release()
            mMediaPlayer = null
            mMediaPlayerPrepared = false
        }
    }

    /**
     * Sets up the wifilock so that we can play in sleep, if needed.
     * Release wifilock when we pause, stop, or etc.
     */
    private fun setWiFiLock(context: Context) {
        // The lock is created and acquired once. Further startPlayer calls while it is held do
        // nothing here.
        if (mWifiLock == null) {
            var wifiLockKey = WifiManager.WIFI_MODE_FULL
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                // On Android Q and above, the low-latency wifi mode is used instead of
                // WIFI_MODE_FULL.
                wifiLockKey = WifiManager.WIFI_MODE_FULL_LOW_LATENCY

            val wm = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager
            mWifiLock = wm.createWifiLock(wifiLockKey, "audiolock")
            mWifiLock!!.acquire()

            Log.i(LOG_TAG, "setWifiLoc: setting wake mode, wifi acquired")
        }
    }

    /**
     * Releases the wifiLock field if previously initialized
     */
    private fun releaseWiFiLock() {
        if (mWifiLock != null) {
            mWifiLock!!.release()
            // Nulled so the next startPlayer creates and acquires a fresh lock.
            mWifiLock = null
            Log.i(LOG_TAG, "releaseWifiLock: wifi released")
        }
    }

    /**
     * Used to set up the notification in the notification panel
     *
     * Depending on what player is doing, we set the notification differently
     * as not to confuse the user
     */
    private fun setupNotification(isPlaying: Boolean) {
        // With no player there is no position to show, so the notification is left unchanged.
        if (mMediaPlayer == null) return

        val currentTime = mMediaPlayer!!.currentPosition

        Log.v(LOG_TAG, "Setting notification for time $currentTime")

        // We have a slightly different notification depending on whether we are playing or pausing
        // so that notification action button is always correct from user perspective
        val newNotification = NotificationPanel.getNotification(
            this, if (isPlaying) NotificationPanel.NotificationState.PLAYING
            else NotificationPanel.NotificationState.PAUSED,
            mAudioSiteInfoString, mAudioPlayInfoString,
            if (isPlaying) currentTime.toLong() else -1L
        )

        if (newNotification != null)
            startForeground(NOTIFICATION_ID, newNotification)
    }

    /**
     * Prep mediaplayer and take care of stream type depending on Android version.
     * This creation can be expensive, so need to do it rarely
     */
    private fun createPlayer() {
        // Calls are idempotent. An existing player keeps its listeners and its prepared state.
        if (mMediaPlayer != null) return

        mMediaPlayer = MediaPlayer()
        mMediaPlayerPrepared = false

        setStreamType()

        mMediaPlayer!!.setOnErrorListener(
            fun(_, what, extra): Boolean {
                Log.w(
                    LOG_TAG, String.format(
                        "AudioPlayer.EventOnError with what:%d, extra:%s",
                        what, Integer.toHexString(extra)
                    )
                )
                // Pausing releases the wifi lock and shows the PAUSED controls.
                this.pausePlayer() // pause the player to show last state control
                // The failed player is reset and its url forgotten, so the next initPlayer with
                // that url prepares it again.
                mMediaPlayer!!.reset()
                mMediaPlayerPrepared = false
                mAudioPlaybackUrl = null
                EventBus.getDefault().post(EventOnError(what, extra))
                // Returning true marks the error as handled, so MediaPlayer does not follow it
                // with a call to the completion listener.
                return true // By default, OnCompletionListener will not receive any notification
            })

        mMediaPlayer!!.setOnPreparedListener { mp ->
            Log.i(LOG_TAG, "AudioPlayer.EventOnPrepared")
            // Playback is started here only when no client is bound and no Pause rebuilt the
            // player. A bound client receives EventOnPrepared and decides itself.
            mMediaPlayerPrepared = true
            postOnPreparedEvent() // post event in order to notify the PlayController on
            // started playback

            if (!mIsBound)
                if (mPauseWhenPrepared) pausePlayer()
                else startPlayer() // No client is bound, so start playing right away
        }

        mMediaPlayer!!.setOnCompletionListener(MediaPlayer.OnCompletionListener {
            Log.i(LOG_TAG, "AudioPlayer.EventOnComplete")

            // mMediaPlayerPrepared is false after a reset or a cleanup, so a completion in that
            // state is not treated as the end of the audio.
            if (!mMediaPlayerPrepared) {
                Log.w(
                    LOG_TAG, "setOnCompletionListener " +
                            "fired, but media player is not prepared. Ignoring onCompletion"
                )
                return@OnCompletionListener
            }

            pausePlayer()
            EventBus.getDefault().post(EventOnComplete())

            // Remove the notification as playing has finished
            stopNotification()
        })

        mMediaPlayer!!.setOnSeekCompleteListener {
            Log.i(LOG_TAG, "AudioPlayer.EventOnSeekComplete")

            // The position is saved after every seek, whether or not playback resumes.
            savePlayLocation(currentPlayPosition)
            EventBus.getDefault().post(EventOnSeekComplete(mShouldPlayAfterSeek))

            if (mShouldPlayAfterSeek)
                startPlayer()
            else
                pausePlayer()
        }
    }

    /**
     * Prep mediaplayer and take care of stream type depending on Android version
     */
    private fun setStreamType() {
        // From Lollipop onward, AudioAttributes replace the deprecated stream type. Both mark the
        // output as music/media.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            mMediaPlayer!!.setAudioAttributes(audioAttributes)
        } else
            @Suppress("DEPRECATION")
            mMediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
    }

    /**
     * Refactored edition of EventOnPrepared posts as it is posted from
     * both onPreparedListener, as well as when we are reusing the existing player
     */
    private fun postOnPreparedEvent() {
        Log.i(LOG_TAG, "posting AudioPlayer.EventOnPrepared")
        EventBus.getDefault().post(EventOnPrepared())
    }

    private fun savePlayLocation(url: Uri, savedPosition: Int) {
        Log.d(LOG_TAG, "SavedPosition in savePlayLocation: $savedPosition")

        // Negative positions are rejected rather than stored.
        if (savedPosition < 0)
            throw IllegalArgumentException("Wrong location saved $savedPosition")

        var newSavedPosition = savedPosition

        // No point saving the position if we've played to the end of current audio
        if (savedPosition >= mMediaPlayer!!.duration)
            newSavedPosition = 0

        Preferences.saveAudioPlayLocation(url.toString(), newSavedPosition)
        FBAnalyticsHelper.logUIAction(mTracker!!, FBAnalyticsHelper.Categories.PLAYBACK, "SaveLocation", null)
    }

    private fun savePlayLocation(savedPosition: Int) {
        // Nothing is saved while no url has been set.
        mAudioPlaybackUrl?.let { savePlayLocation(it, savedPosition) }
    }
}
