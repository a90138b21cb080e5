/*
 * Plays one audio play through a bound AudioPlayerService and keeps the screen's seek bar, time
 * labels, percent text, chapter list and buttons in step with it. onCreate registers with
 * EventBus, builds the ViewHolder and binds the service. onStart parses the play and site JSON
 * from the intent extras and starts ads. onServiceConnected hands that data to the service and
 * either waits for a new URL to load or redraws the UI for the play already loaded. After that,
 * service events such as prepared, seek complete, paused, started, complete, error and exit drive
 * the UI, while a main-thread Handler refreshes progress once a second during playback.
 * mAudioPlaybackControl is null until the service connects, and most callers dereference it with
 * !!, so they assume a live connection.
 */
package com.draratia.artasheskalantarianplays

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.draratia.artasheskalantarianplays.util.BusyIndicator
import com.draratia.artasheskalantarianplays.util.Constants
import com.draratia.artasheskalantarianplays.util.FBAnalyticsHelper
import com.draratia.artasheskalantarianplays.util.Helper
import com.draratia.artasheskalantarianplays.util.Preferences
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.ArrayList
import java.util.Locale

import kotlin.math.roundToInt

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements ServiceConnection itself, so the activity is the object passed to both bindService
 * and unbindService.
 */
class AudioPlayerActivity : ActivityBase(), ServiceConnection {
    private var mAudioSiteHeaderInfo: AudioSiteHeaderData? = null
    /**
     * Parsed from the play JSON extra in onStart; if it stays null, onStart finishes the activity
     * and onServiceConnected shows a toast instead of setting up playback.
     */
    private var mAudioPlayInfo: AudioPlayInfo? = null
    private var mChaptersAdapter: AudioPlayerChaptersAdapter? = null
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; only a few paths
     * (onProgressChanged, setUpMediaPlayer, the timer task, onStart) check it for null.
     */
    private var mAudioPlaybackControl: IAudioPlaybackControl? = null
    /**
     * Copied from mAudioPlayInfo when the service connects; it is both the key for the saved play
     * position in Preferences and the value compared against the service's current playback URL.
     */
    private var mUrl: String? = null
    private var mBusyIndicator: BusyIndicator? = null
    /**
     * Read from EXTRA_KEY_SHOULD_START_PLAYING, defaulting to true; when false, the first
     * startOrContinuePlay call (from EventOnPrepared) does not start playback but sets it to true,
     * so the next play tap does.
     */
    private var mShouldStartToPlayOnStartup = false
    private var mViewHolder: ViewHolder? = null
    private lateinit var mTracker: FirebaseAnalytics
    /**
     * Bound to the main looper, so mUpdateTimeTask runs on the UI thread and may touch views.
     */
    private val mTimeUpdateHandler = Handler(Looper.getMainLooper())
    /**
     * Remembers whether audio was running when a seek-bar drag began, so onStopTrackingTouch
     * resumes only in that case.
     */
    private var mWasPlayingBeforeSeek = false
    /**
     * Cached last-written values for the bar, the time label and the percent text; -1 never
     * matches a real value, so the first update always writes.
     */
    private var mLastProgressBarPosition = -1
    private var mLastShownPosition = -1
    private var mLastProgressPercent = -1
    /**
     * Holds the one open error dialog, so repeated error events do not stack more dialogs.
     */
    private var errorDialog: Dialog? = null
    /**
     * Self-reposting task: each run updates the progress views and reposts only while the service
     * reports playback, so the chain stops by itself on pause or end and must be restarted through
     * startUIUpdateTimer.
     */
    private val mUpdateTimeTask: Runnable = object : Runnable {
        override fun run() {
            if (mAudioPlaybackControl != null && mAudioPlaybackControl!!.isAudioPlaying) {
                updateProgressValues()
                mTimeUpdateHandler.postDelayed(this, UI_UPDATE_INTERVAL_MS) // trigger itself
            }
        }
    }
    /**
     * False while a seek spin animation runs; the seek bar's touch listener then swallows touches,
     * and setSeekCompleteSettings sets it back to true.
     */
    private var mControlsEnabled = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Preferences.setAppContext(applicationContext) //Set this as soon as we get any context
        mTracker = (application as AudioApplication).firebaseAnalytics
        Log.i(LOG_TAG, "StateDebug: onCreate $this")

        //Only unregister and register EventBus if the player is different
        if (mLastRegisteredPlayer !== this) {
            if (mLastRegisteredPlayer != null) {
                EventBus.getDefault().unregister(mLastRegisteredPlayer)
            }
            // Unregistering the previous instance before registering this one means service events
            // reach only the newest player activity; onDestroy unregisters only if this is still
            // the recorded instance.
            EventBus.getDefault().register(this)
            mLastRegisteredPlayer = this
        }

        mBusyIndicator = BusyIndicator()
        setContentView(R.layout.activity_audio_player)
        // ViewHolder looks up views in its init block, so it must be built after setContentView.
        mViewHolder = ViewHolder(this)
        // The bar works in 0..SEEKBAR_MAX units, not milliseconds; Helper converts between the two
        // using the play duration.
        mViewHolder!!.mSeekBar.max = SEEKBAR_MAX

        // Chapter rows are redrawn every second while playing, so change animations are turned off
        // and each update simply redraws the row.
        disableRecyclerViewItemAnimator(mViewHolder!!.mRecyclerView.itemAnimator)
        mViewHolder!!.mRecyclerView.setHasFixedSize(false)
        val layoutManager: LinearLayoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mViewHolder!!.mRecyclerView.layoutManager = layoutManager

        setUpPlayerButtons()
        // Binding is asynchronous; playback setup continues in onServiceConnected.
        startPlayerService()
    }

    private fun disableRecyclerViewItemAnimator(
        itemAnimator: RecyclerView.ItemAnimator?
    ) {
        // Only SimpleItemAnimator exposes supportsChangeAnimations; any other animator, or null,
        // is left untouched.
        if (itemAnimator is SimpleItemAnimator) {
            itemAnimator.supportsChangeAnimations = false
        }
    }

    override fun onStart() {
        Log.i(LOG_TAG, "StateDebug: onStart $this")
        super.onStart()

        try {
            // Site info is parsed first, which also reads the start-playing flag; both parses run
            // again on every onStart, so mAudioPlayInfo always reflects the current intent extras.
            getAudioSiteInfo()
            getCurrentAudioPlayInfo()
        } catch (e: JSONException) {
            // Malformed JSON in either extra makes the JSONObject constructor throw, and the
            // activity closes.
            FirebaseCrashlytics.getInstance().log("exception = $e")
            e.printStackTrace()
            Log.e(LOG_TAG, "No selected audioPlay!")
            finish()
            return
        }

        // Still null when the intent carried no extras, because both parsers return early in that
        // case.
        if (mAudioPlayInfo == null) {
            Log.e(LOG_TAG, "No selected audioPlay!")
            finish()
            return
        }

        // Ad placement and ad unit id come from the parsed site header; both are required non-null
        // here.
        val adLocation = mAudioSiteHeaderInfo!!.adLocation!!
        val showAds = adLocation.showOnPlayer()
        val adId = mAudioSiteHeaderInfo!!.adUnitIdPlayer!!
        startAds(adId, showAds, R.string.banner_ad_audio_player)

        // When the activity restarts while still bound, onServiceConnected does not run again, so
        // the UI is resynced here from the service's playing state.
        if (mAudioPlaybackControl != null) { //Only when already connected to the service
            setCorrectUIMode()
        }
    }

    /**
     * Only the UI timer stops here; playback in the service is not paused, and the binding lasts
     * until onDestroy.
     */
    override fun onStop() {
        super.onStop()
        Log.i(LOG_TAG, "StateDebug: onStop $this")
        onStopAction()
    }

    override fun onNewIntent(intent: Intent) {
        Log.i(LOG_TAG, "StateDebug: onNewIntent $this")
        super.onNewIntent(intent)
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        Log.i(LOG_TAG, "StateDebug: onServiceConnected $this")
        // The binder is the service's own ServiceBinder class, which exposes the service as the
        // playback-control interface.
        mAudioPlaybackControl = (service as AudioPlayerService.ServiceBinder).service
        if (mAudioPlayInfo != null) {
            mUrl = mAudioPlayInfo!!.url

            // The adapter is created here even for an empty list, because
            // markCurrentChapterSelected dereferences it on every progress update.
            setChapterList()

            // The service's URL is compared as a string; any difference, including a service with
            // nothing loaded yet, counts as a new play to load.
            val shouldPlayNewUrl = mAudioPlaybackControl!!.playbackUrl.toString() != mUrl
            setPlayTitle()
            // initPlayer runs in both branches and receives this activity plus the site and play
            // data.
            setUpMediaPlayer()
            if (shouldPlayNewUrl) {
                Log.i(LOG_TAG, "onServiceConnected: Url has changed, playing the new url")
                playNewUrl()
                // The UI stays paused and the busy indicator stays up until EventOnPrepared
                // arrives and calls startOrContinuePlay.
                setPausedMode() //Keep it in paused mode until loading new url is done
            } else {
                setCorrectUIMode()
                val duration = mAudioPlaybackControl!!.playDuration
                // A zero duration means the service does not know the length yet, so the
                // total-time label is left alone until EventOnPrepared sets it.
                if (duration != 0) {
                    showPlayDuration(duration)
                } else {
                    Log.d(LOG_TAG, "Play duration is 0 when service connected")
                }
            }
            // The listener is attached only once the service is connected, because its callbacks
            // read duration and playing state from it.
            setSeekBarListener(mViewHolder!!.mSeekBar)
        } else {
            Log.i(LOG_TAG, "onStart initial without url")
            Toast.makeText(this, "Unable to fetch the audioplay!", Toast.LENGTH_LONG).show()
        }
    }

    private fun startPlayerService() {
        // Binds through the application context, and onDestroy unbinds through the same context;
        // BIND_AUTO_CREATE creates the service if it is not running.
        applicationContext
            .bindService(
                Intent(this, AudioPlayerService::class.java), this,
                BIND_AUTO_CREATE
            )
    }

    private fun setCorrectUIMode() {
        // Playing starts the keep-screen-on flag and the timer; paused clears both, so the UI
        // matches the service after a reconnect or restart.
        if (mAudioPlaybackControl!!.isAudioPlaying) {
            Log.i(LOG_TAG, "Currently playing, show playback controls and start timer")
            setPlayingMode()
        } else {
            Log.i(LOG_TAG, "Currently paused, show correct UI controls")
            setPausedMode()
            releaseLocks()
        }
    }

    private fun setSeekBarListener(seekBar: SeekBar) {
        // Returning true consumes the touch, so while controls are disabled the bar never sees
        // drags or taps.
        seekBar.setOnTouchListener { v, event -> !mControlsEnabled } //Don't allow user to click on it if buttons & seekbar disabled
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Fires for user drags and also when updateProgressValues sets progress from code;
            // either way the time and percent labels are recomputed from bar units, e.g. progress
            // 250 shows 25%.
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                if (mAudioPlaybackControl != null) {  //Just in case some weird async thing
                    updatePlaybackTimeAndPercent(progress)
                }
            }

            // Stops the timer so it does not move the thumb under the user's finger, and pauses
            // playback during the drag if it was running.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                stopUIUpdateTimer()
                mWasPlayingBeforeSeek = mAudioPlaybackControl!!.isAudioPlaying
                if (mWasPlayingBeforeSeek) {
                    pausePlayer()
                }
            }

            // The final thumb position is converted from bar units to milliseconds against the
            // total duration; playback resumes after the seek only if it was playing when the drag
            // began.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                stopUIUpdateTimer()
                val totalDuration = mAudioPlaybackControl!!.playDuration
                val seekLocation =
                    Helper.progressToTimer(seekBar.progress, totalDuration)
                seekToLocation(seekLocation, mWasPlayingBeforeSeek)
            }
        })
    }

    private fun setPlayTitle() {
        // Title and author come straight from the parsed play; the views are looked up on each
        // call.
        val name = mAudioPlayInfo!!.title
        var tv = findViewById<TextView>(R.id.play_name)
        tv.text = name
        val author = mAudioPlayInfo!!.author
        tv = findViewById<TextView>(R.id.play_author)
        tv.text = author
    }

    private fun getCurrentAudioPlayInfo() {
        // Without extras this returns silently and leaves mAudioPlayInfo null, which onStart
        // treats as having no play.
        val extras = intent.extras ?: return
        val playStr = extras.getString(Constants.EXTRA_KEY_BUNDLE_PLAY_JSON)!!
        Log.i(
            LOG_TAG,
            "Extras: getCurrentAudioPlayInfo playStr: $playStr"
        )
        val audioPlayInfoJson = JSONObject(playStr)
        mAudioPlayInfo = AudioPlayInfo.parseAudioPlayFromJson(audioPlayInfoJson)
    }

    private fun getAudioSiteInfo() {
        val extras = intent.extras ?: return

        // A missing flag defaults to true, so playback starts automatically unless the caller opts
        // out.
        mShouldStartToPlayOnStartup = extras.getBoolean(Constants.EXTRA_KEY_SHOULD_START_PLAYING, true)
        Log.i(LOG_TAG, "mShouldStartToPlayOnStartup is set to $mShouldStartToPlayOnStartup")
        val siteInfoStr = extras.getString(Constants.EXTRA_KEY_SITE_DATA_JSON)!!
        Log.i(
            LOG_TAG,
            "Extras: getAudioSiteInfo siteInfo: $siteInfoStr"
        )
        val audioSiteInfoJson = JSONObject(siteInfoStr)
        // The header is filled in place by parseAudioSiteHeader on a fresh AudioSiteData object.
        mAudioSiteHeaderInfo = AudioSiteData()
        mAudioSiteHeaderInfo!!.parseAudioSiteHeader(audioSiteInfoJson)
    }

    private fun setUpMediaPlayer() {
        // The null guard lets this run only after the service connection exists.
        if (mAudioPlaybackControl != null) {
            mAudioPlaybackControl!!.initPlayer(
                this,
                mAudioSiteHeaderInfo!!, mAudioPlayInfo!!
            )
        }
    }

    private fun setUpPlayerButtons() {
        // mIsPlayingState starts false, so this switches the play/pause button to its pause icon
        // at once; on API 23+ that switch is animated.
        mViewHolder!!.setPlayPauseButtonState(true)

        // Backward and forward start grayed out and disabled until a UI mode method enables them.
        mViewHolder!!.setImageButtonEnabledDisabled(
            false,
            mViewHolder!!.mBackwardButton,
            R.drawable.ic_replay_30
        )
        mViewHolder!!.setImageButtonEnabledDisabled(
            false,
            mViewHolder!!.mForwardButton,
            R.drawable.ic_fast_forward
        )
        mViewHolder!!.mPlayPauseButton.setOnClickListener {
            Log.i(LOG_TAG, "Play / pause button clicked")
            // Toggles from the service's current state rather than from the icon shown.
            val isPlaying = mAudioPlaybackControl!!.isAudioPlaying
            if (isPlaying) {
                pausePlayer()
            } else {
                startOrContinuePlay()
            }
         }

        mViewHolder!!.mBackwardButton.setOnClickListener {
            val currentPosition =
                mAudioPlaybackControl!!.currentPlayPosition
            Log.i(
                LOG_TAG,
                "Backward button clicked: currentPosition: $currentPosition"
            )
            // Jumps back 30 s; e.g. at 20000 ms the target is -10000, which is below zero, so
            // beginning mode seeks to 0 instead.
            val seekLocation = currentPosition - SEEK_BACKWARD_TIME
            if (seekLocation >= 0) {
                seekToLocation(seekLocation)
            } else {
                Log.i(
                    LOG_TAG,
                    "Rewind ended up past the beginning, setting current position to 0"
                )
                setReachedBeginningMode()
            }
        }
        mViewHolder!!.mForwardButton.setOnClickListener {
            val currentPosition =
                mAudioPlaybackControl!!.currentPlayPosition
            Log.i(
                LOG_TAG,
                "Forward button clicked: currentPosition: $currentPosition"
            )
            // Jumps ahead 5 minutes; e.g. at 3400000 ms in a 3600000 ms play the target is
            // 3700000, so it seeks to the end without playing and shows end mode.
            val seekLocation = currentPosition + SEEK_FORWARD_TIME
            if (seekLocation <= mAudioPlaybackControl!!.playDuration) {
                seekToLocation(seekLocation)
            } else {
                Log.i(
                    LOG_TAG,
                    "Forward ended up past the ending, setting current position to the end, playDuration is " + mAudioPlaybackControl!!.playDuration
                )
                seekToLocation(mAudioPlaybackControl!!.playDuration, false)
                setReachedEndMode()
            }
        }
        mViewHolder!!.mRestartButton.setOnClickListener {
            // While playing, restarting keeps playing from 0; while paused, it only seeks to 0 and
            // stays paused.
            if (mAudioPlaybackControl!!.isAudioPlaying) {
                startPlaybackFromBeginning()
            } else {
                seekToLocation(0, false)
            }
        }
        mViewHolder!!.mInfoButton.setOnClickListener { v -> showInfoDialog() }

        val infoLayout = findViewById<ViewGroup>(R.id.play_info_frame)
        // Tapping the title and author area opens the same details dialog as the info button.
        infoLayout.setOnClickListener { v -> showInfoDialog() }
    }

    /**
     * Only on API 23+ does it spin the icon and disable the controls; they are re-enabled by
     * setSeekCompleteSettings when the seek finishes.
     */
    private fun spinForwardButton(v: ImageView) {
        if (mViewHolder!!.androidVersionSupportsAnimatedVectorGraphics()) {
            v.setImageDrawable(mViewHolder!!.mForwardButtonDrawable)
            mViewHolder!!.mForwardButtonDrawable!!.start()
            mViewHolder!!.disablePlaybackControls()
        }
    }

    private fun spinBackwardButton(v: ImageView) {
        if (mViewHolder!!.androidVersionSupportsAnimatedVectorGraphics()) {
            v.setImageDrawable(mViewHolder!!.mBackwardButtonDrawable)
            mViewHolder!!.mBackwardButtonDrawable!!.start()

            mViewHolder!!.disablePlaybackControls()
        }
    }

    private fun showInfoDialog() {
        DetailsDialog.showDetailsDialog(
            this, mAudioPlayInfo!!,
            false, null
        )
    }

    private fun startOrContinuePlay() {
        // When the start-playing flag is false, the first call takes the else branch, logs that
        // playback is already running, and arms the flag for the next tap.
        if (!mAudioPlaybackControl!!.isAudioPlaying && mShouldStartToPlayOnStartup) {
            val savedPosition =
                lastPlayLocation
            // A saved position of 0 is treated as no saved progress, so playback starts from the
            // beginning.
            if (savedPosition != 0) {
                Log.i(LOG_TAG, "Playing: Continue Play from saved location")
                continuePlayback(savedPosition)
            } else {
                Log.i(LOG_TAG, "Playing: StartPlay")
                // If the service is not at 0, it seeks to 0 with play-after-seek; otherwise it
                // starts directly without a seek.
                if (mAudioPlaybackControl!!.currentPlayPosition != savedPosition) {
                    seekToLocation(0, true)
                } else {
                    startPlay()
                }
            }
        } else {
            Log.i(LOG_TAG, "Playing: Already playing, do nothing")
        }
        // After the first call, every later play request goes ahead.
        mShouldStartToPlayOnStartup = true
    }

    /**
     * Reads the position stored for mUrl, so it requires mUrl, which is set only after the service
     * connects.
     */
    private val lastPlayLocation: Int
        get() {
            val savedPosition =
                Preferences.getLastAudioPlayLocation(mUrl!!)
            Log.d(LOG_TAG, "SavedPosition: $savedPosition")
            return savedPosition
        }

    private fun showPlayDuration(duration: Int) {
        // The duration is in milliseconds and is formatted by Helper for the total-time label.
        Log.i(LOG_TAG, String.format("Play duration set to %d", duration))
        mViewHolder!!.mTotalDurationLabel.text =
            Helper.milliSecondsToTimer(duration.toLong())
    }

    private fun setPlayingMode() {
        mViewHolder!!.setUIToPlayingMode()
        // The screen stays on only while playing; releaseLocks clears the flag on every pause or
        // end path.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        startUIUpdateTimer()
    }

    private fun setPausedMode() {
        mViewHolder!!.setUIToPausedMode()
        releaseLocks()
    }

    private fun setReachedBeginningMode() {
        // The seek shows spin feedback and moves the service to 0, and the views are drawn at 0
        // immediately rather than waiting for the seek to finish.
        seekToLocation(0)
        releaseLocks()

        updateProgressValues(0)
    }

    private fun setReachedEndMode() {
        mViewHolder!!.setUIToReachedEndMode()

        //Show the final position
        updateProgressValues(mAudioPlaybackControl!!.playDuration)
        releaseLocks()
    }

    private fun releaseLocks() {
        // Clears the keep-screen-on flag and stops the timer together, so paused states hold no
        // lock.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        stopUIUpdateTimer()
    }

    private fun onStopAction() {
        stopUIUpdateTimer()
    }

    private fun setChapterList() {
        val chapterTitle = findViewById<TextView>(R.id.chapters_section_title)
        val chapterCardView = findViewById<CardView>(R.id.play_chapters_card)
        val chapters: ArrayList<Chapter> = mAudioPlayInfo!!.chaptersList
        val numChapters = chapters.size
        Log.i(LOG_TAG, "Chapter array size is: $numChapters")
        // With no chapters, both the section title and its card are hidden.
        if (numChapters != 0) {
            chapterTitle.visibility = View.VISIBLE
            chapterCardView.visibility = View.VISIBLE
        } else {
            chapterTitle.visibility = View.GONE
            chapterCardView.visibility = View.GONE
        }
        mChaptersAdapter = AudioPlayerChaptersAdapter(chapters)
        mViewHolder!!.mRecyclerView.adapter = mChaptersAdapter
    }

    override fun onDestroy() {
        super.onDestroy()

        Log.i(LOG_TAG, "StateDebug: onDestroy $this")
        // A newer player activity may already have replaced this one as the registered subscriber;
        // in that case this one was already unregistered in the newer activity's onCreate.
        if (mLastRegisteredPlayer === this) {
            EventBus.getDefault().unregister(this)
            mLastRegisteredPlayer = null
        }
        stopUIUpdateTimer()
        if (mBusyIndicator != null) {
            mBusyIndicator!!.hideBusyIndicator()
        }
        // Unbinds through the application context, matching startPlayerService.
        applicationContext.unbindService(this)
    }

    override fun onSaveInstanceState(outstate: Bundle) {
        super.onSaveInstanceState(outstate)
        Log.d(LOG_TAG, "SaveInstanceState called")
    }

    override fun onRestoreInstanceState(instate: Bundle) {
        super.onRestoreInstanceState(instate)
        Log.d(LOG_TAG, "RestoreInstanceState called")
    }

    private fun continuePlayback(savedPosition: Int) {
        Log.i(LOG_TAG, "SavedPosition: $savedPosition")
        // Example with a 600000 ms play: a saved 120000 seeks there and plays; a saved 600000
        // shows the done toast and plays nothing; a saved 700000 restarts from 0.
        if (savedPosition < mAudioPlaybackControl!!.playDuration) {
            seekToLocation(savedPosition, true)
        } else if (savedPosition == mAudioPlaybackControl!!.playDuration) {
            Toast.makeText(this, "You are done with the audioplay!", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(
                this,
                "Wrong location saved! Resetting to the start of the play",
                Toast.LENGTH_LONG
            ).show()
            startPlaybackFromBeginning()
        }
    }

    private fun startPlaybackFromBeginning() {
        // Progress is drawn at 0 and playing mode starts the timer right away, without waiting for
        // seek completion.
        seekToLocation(0, true)
        updateProgressValues(0)
        setPlayingMode()
    }

    ///////////////////////////////////////////////
//        Timer Events
///////////////////////////////////////////////
    private fun startUIUpdateTimer() {
        mTimeUpdateHandler.postDelayed(mUpdateTimeTask, 0) // Run at next loop to allow
        //current call to finish first
    }

    private fun stopUIUpdateTimer() {
        // Removes any pending run of the update task; it does nothing if none is posted.
        mTimeUpdateHandler.removeCallbacks(mUpdateTimeTask)
    }

    /**
     * Selects the latest chapter whose start is at or before the current position, scanning from
     * the last chapter backwards.
     */
    private fun markCurrentChapterSelected() {
        val playbackTime = mAudioPlaybackControl!!.currentPlayPosition
        val chapterList: ArrayList<Chapter> = mAudioPlayInfo!!.chaptersList
        var idx = chapterList.size - 1
        while (idx >= 0) {
            val chapterStart: Int = Helper.convertLocationStringToMs(
                chapterList[idx].location!!
            )
            // Example: chapters at 0, 600000 and 1200000 ms with the position at 700000; index 2
            // is skipped and index 1 is selected, showing 500000 ms left.
            if (chapterStart <= playbackTime) {
                val toDisplay = calculateTimeLeftToEndOfChapter(chapterList, idx, playbackTime)
                val selectionChanged: Boolean = mChaptersAdapter!!.updateSelection(idx, toDisplay)
                // The list scrolls only when the adapter reports a new selection, not on every
                // tick.
                if (selectionChanged) {
                    val layoutManager: RecyclerView.LayoutManager =
                        mViewHolder!!.mRecyclerView.layoutManager!!
                    layoutManager.smoothScrollToPosition(mViewHolder!!.mRecyclerView, null, idx)
                }
                return
            }
            idx--
        }
        // Reached only when the position is before every chapter start, or when the list is empty.
        mChaptersAdapter!!.markUnselected()
        Log.v(LOG_TAG, "Chapters are set to unselected")
    }

    private fun calculateTimeLeftToEndOfChapter(
        chapterList: ArrayList<Chapter>,
        index: Int,
        currentPlaybackPosition: Int
    ): String {
        val endOfChapter: Int
        val nextChapter = index + 1
        // The chapter ends where the next one starts; the last chapter ends at the total play
        // duration.
        if (nextChapter < chapterList.size) {
            endOfChapter = Helper.convertLocationStringToMs(
                chapterList[nextChapter].location!!
            )
        } else {
            endOfChapter = mAudioPlaybackControl!!.playDuration
        }
        // Widened to Long before subtracting, because milliSecondsToTimer takes a Long; the result
        // is shown with a leading "- ".
        val timeLeft = endOfChapter.toLong() - currentPlaybackPosition
        return "- " + Helper.milliSecondsToTimer(timeLeft)
    }

    ////////////////////////////////////////////
    //        Display Update Methods
    ////////////////////////////////////////////
    private fun updateProgressValues() {
        // The no-argument form used by the timer and by seek completion reads the live position
        // from the service.
        val currentPlaybackTime = mAudioPlaybackControl!!.currentPlayPosition
        updateProgressValues(currentPlaybackTime)
    }

    private fun updateProgressValues(curPlaybackTime: Int) {
        var currentPlaybackTime = curPlaybackTime
        val totalDuration = mAudioPlaybackControl!!.playDuration

        //Clamp to the play duration
        if (currentPlaybackTime > totalDuration) {
            currentPlaybackTime = totalDuration
        }

        // To Calculate Progress
        val progressBarProgress =
            Helper.getProgressInSeekbarUnits(currentPlaybackTime, totalDuration)
        // Writing progress also fires onProgressChanged, so the bar is written only when its unit
        // value actually changes.
        if (mLastProgressBarPosition != progressBarProgress) {
            Log.v(LOG_TAG, "Bar position changed to $progressBarProgress")
            mViewHolder!!.mSeekBar.progress = progressBarProgress
            mLastProgressBarPosition = progressBarProgress
        }

        // Displaying time completed playing
        updatePlaybackTimeAndPercent(currentPlaybackTime, progressBarProgress)
        markCurrentChapterSelected()
    }

    private fun updatePlaybackTimeAndPercent(currentPlaybackTime: Int, progressBarProgress: Int) {
        if (mLastShownPosition != currentPlaybackTime) {
            mViewHolder!!.mCurrentPlaybackTimeLabel.text =
                Helper.milliSecondsToTimer(currentPlaybackTime.toLong())
            mLastShownPosition = currentPlaybackTime
        }
        // Bar units become a rounded percent; e.g. 437 of 1000 is 43.7, which shows as 44%.
        val progressPercent = (progressBarProgress.toDouble() / SEEKBAR_MAX * 100).roundToInt()
        if (mLastProgressPercent != progressPercent) {
            // Locale.ROOT keeps the digits and the percent sign the same regardless of the device
            // locale.
            val progress = String.format(Locale.ROOT, "%d%%", progressPercent)
            mViewHolder!!.mTextProgress.text = progress
            mLastProgressPercent = progressPercent
        }
    }

    /**
     * Used by the seek-bar listener, which knows only bar units, so the milliseconds are derived
     * from the duration before the labels are updated.
     */
    private fun updatePlaybackTimeAndPercent(progressBarProgress: Int) {
        val totalDuration = mAudioPlaybackControl!!.playDuration
        val currentPlaybackTime =
            Helper.progressToTimer(progressBarProgress, totalDuration)
        updatePlaybackTimeAndPercent(currentPlaybackTime, progressBarProgress)
    }

    ///////////////////////////////////////////////
//        Dialog Methods
///////////////////////////////////////////////
    private fun showErrorDialog() {
        // Only one dialog exists at a time; a non-null field means one is already showing.
        if (errorDialog == null) {
            errorDialog = Dialog(this)
            errorDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            errorDialog!!.setContentView(R.layout.dialog_error)
            // Not cancelable, so the OK button is the only way out, and it also closes the
            // activity.
            errorDialog!!.setCancelable(false)

            val okButton = errorDialog!!.findViewById<Button>(R.id.error_dialog_OK_btn)
            // Clears any text transformation, such as all caps, so the label shows as written.
            okButton.transformationMethod = null
            okButton.setOnClickListener {
                errorDialog!!.dismiss()
                errorDialog = null
                finish()
            }
            errorDialog!!.show()
        }
    }

    /////////////////////////////////////////////
//        AudioManager Methods
/////////////////////////////////////////////
    private fun playNewUrl() {
        val msg = String.format("url requested is %s", mUrl)
        Log.i(LOG_TAG, msg)
        // The indicator is hidden by the prepared, seek-complete or error event handlers.
        mBusyIndicator!!.showBusyIndicatorDelayed(this)
        FBAnalyticsHelper.logUIAction(
            mTracker, FBAnalyticsHelper.Categories.PLAYBACK,
            "OpenPlaybackUrl", null
        )
    }

    override fun onServiceDisconnected(name: ComponentName) {
        Log.i(LOG_TAG, "Disconnected from the player service")
        // Cleared so the null-guarded paths, such as onProgressChanged and the timer task, see no
        // service.
        mAudioPlaybackControl = null
    }

    /**
     * POSTING runs the handler on whatever thread the service posts from.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEvent(eventOnComplete: AudioPlayerService.EventOnComplete?) {
        val currentPlayPosition = mAudioPlaybackControl!!.currentPlayPosition
        Log.i(
            LOG_TAG, "EventOnComplete: mAudioPlayer.getCurrentPlayPosition(): "
                    + currentPlayPosition + " mAudioPlayer.getPlayDuration(): "
                    + mAudioPlaybackControl!!.playDuration
        )

        // End mode draws the full duration and enables restart and backward while disabling
        // forward.
        setReachedEndMode()
        releaseLocks()
    }

    private fun pausePlayer() {
        mAudioPlaybackControl!!.pausePlayer()
    }

    /**
     * The single-argument overload leaves the choice of playing after the seek to the service,
     * while the two-argument one passes it explicitly; both show seek feedback first.
     */
    private fun seekToLocation(seekLocation: Int) {
        showFeedbackToUser(seekLocation)
        mAudioPlaybackControl!!.seekToLocation(seekLocation)
    }

    private fun seekToLocation(seekLocation: Int, playAfterSeek: Boolean) {
        showFeedbackToUser(seekLocation)
        mAudioPlaybackControl!!.seekToLocation(seekLocation, playAfterSeek)
    }

    private fun showFeedbackToUser(seekLocation: Int) {
        // On API 23+ the feedback is a spinning button, and on older versions it is the busy
        // indicator; both are cleared by EventOnSeekComplete.
        if (mViewHolder!!.androidVersionSupportsAnimatedVectorGraphics()) {
            spinAppropriateButton(seekLocation)
        } else {
            mBusyIndicator!!.showBusyIndicator(this)
        }
    }

    private fun spinAppropriateButton(seekToLocation: Int) {
        // The direction comes from comparing the current position with the target; an equal target
        // counts as forward.
        if (mAudioPlaybackControl!!.currentPlayPosition <= seekToLocation) {
            spinForwardButton(mViewHolder!!.mForwardButton)
        } else {
            spinBackwardButton(mViewHolder!!.mBackwardButton)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(eventOnError: AudioPlayerService.EventOnError?) {
        // Runs on the main thread, hides any busy indicator, stops the timer and shows the
        // blocking error dialog.
        mBusyIndicator!!.hideBusyIndicator()
        stopUIUpdateTimer()
        showErrorDialog()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(eventOnSeekComplete: AudioPlayerService.EventOnSeekComplete?) {
        Log.i(
            LOG_TAG, "StateDebug: EventBus: AudioPlayer.EventOnSeekComplete "
                    + this
        )
        mBusyIndicator!!.hideBusyIndicator()
        // Redraws from the service's new position, then stops the spin animations and re-enables
        // the controls.
        updateProgressValues()
        mViewHolder!!.setSeekCompleteSettings()
    }

    private fun startPlay() {
        FBAnalyticsHelper.logUIAction(
            mTracker, FBAnalyticsHelper.Categories.PLAYBACK, "StartPlay", mUrl
        )
        mAudioPlaybackControl!!.startPlayer()
    }

    /**
     * Carries the tapped chapter; its location string is converted to milliseconds and sought to.
     */
    class EventChapterClicked(val chapter: Chapter)

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEvent(chapterEvent: EventChapterClicked) {
        val timeInMs = Helper.convertLocationStringToMs(chapterEvent.chapter.location!!)
        seekToLocation(timeInMs)
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEvent(eventOnPlaybackStarted: AudioPlayerService.EventOnPlaybackStarted?) {
        // Switching to playing mode also restarts the update timer, whose self-repost chain ends
        // on every pause.
        setPlayingMode()
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEvent(eventOnPaused: AudioPlayerService.EventOnPlaybackPaused?) {
        Log.i(
            LOG_TAG, ("StateDebug: EventBus: AudioPlayer.EventOnPlaybackPaused "
                    + this)
        )
        stopUIUpdateTimer()
        setPausedMode()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(eventOnPrepared: AudioPlayerService.EventOnPrepared?) {
        // Hides the loading indicator, shows the duration and draws the saved position before
        // startOrContinuePlay decides whether to resume from it, start from 0 or stay idle.
        mBusyIndicator!!.hideBusyIndicator()
        val savedPosition =
            Preferences.getLastAudioPlayLocation(mUrl!!)
        val duration = mAudioPlaybackControl!!.playDuration
        showPlayDuration(duration)
        val msg = String.format("EventOnPrepared: curLocation: %d, playDuration: %d",
            savedPosition, duration)
        Log.i(LOG_TAG, msg)
        updateProgressValues(savedPosition)
        startOrContinuePlay()
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEvent(eventOnExitRequested: AudioPlayerService.EventOnExitRequested?) {
        Log.i(
            LOG_TAG, ("StateDebug: EventBus: AudioPlayer.eventOnExitRequested "
                    + this)
        )
        // Stops the service's player before closing the screen.
        mAudioPlaybackControl!!.stopPlayer()
        finish()
    }

    /**
     * An inner class, so it can read and write the activity's mControlsEnabled and
     * mAudioPlaybackControl; it owns the player views and animated drawables.
     */
    inner class ViewHolder(private val mActivity: Activity) {
        /**
         * Tracks which icon the play/pause button shows, so the animation runs only on a real
         * change.
         */
        private var mIsPlayingState = false
        /**
         * Snapshot of the restart button's state, taken when the controls are disabled for a seek.
         */
        private var mRestartButtonWasEnabled = false
        var mPlayPauseButton: ImageButton
        var mBackwardButton: ImageButton
        var mForwardButton: ImageButton
        var mRestartButton: ImageButton
        var mInfoButton: ImageButton
        var mTextProgress: TextView
        var mCurrentPlaybackTimeLabel: TextView
        var mTotalDurationLabel: TextView
        var mSeekBar: SeekBar
        var mRecyclerView: RecyclerView
        private var mPlayToPauseAnim: AnimatedVectorDrawableCompat? = null
        private var mPauseToPlayAnim: AnimatedVectorDrawableCompat? = null
        var mForwardButtonDrawable: AnimatedVectorDrawableCompat? = null
        var mBackwardButtonDrawable: AnimatedVectorDrawableCompat? = null
        /**
         * Builds a fresh vector drawable on each call; a disabled button gets a gray copy and is
         * neither enabled nor clickable.
         */
        fun setImageButtonEnabledDisabled(enable: Boolean, item: ImageButton, iconResId: Int) {
            val v = VectorDrawableCompat.create(
                mActivity.resources, iconResId, mActivity.theme
            )
            item.setImageDrawable(
                if (enable) v else convertDrawableToGrayScale(v)
            )
            item.isEnabled = enable
            item.isClickable = enable
        }

        private fun enablePlaybackControls(b: Boolean) {
            // Does nothing if the controls are already enabled; otherwise it restores the seek bar
            // color and clickability and re-enables the restart and info buttons.
            if (!mControlsEnabled) {
                mControlsEnabled = true
                if (mRestartButtonWasEnabled) {
                    setImageButtonEnabledDisabled(
                        true, mRestartButton,
                        R.drawable.ic_restart
                    )
                }
                mSeekBar.setBackgroundColor(
                    ContextCompat.getColor(
                        mActivity,
                        R.color.seekbar_background
                    )
                )
                mSeekBar.isClickable = true
                setImageButtonEnabledDisabled(true, mRestartButton, R.drawable.ic_restart)
                setImageButtonEnabledDisabled(true, mInfoButton, R.drawable.ic_info_small)
            }
        }

        internal fun disablePlaybackControls() {
            // The guard keeps a second disable call from overwriting mRestartButtonWasEnabled with
            // the already-disabled state.
            if (mControlsEnabled) {
                mControlsEnabled = false
                mRestartButtonWasEnabled = mRestartButton.isEnabled
                if (mRestartButtonWasEnabled) {
                    setImageButtonEnabledDisabled(false, mRestartButton, R.drawable.ic_restart)
                }
                mSeekBar.setBackgroundColor(
                    ContextCompat.getColor(
                        mActivity,
                        R.color.seekbar_background_disabled
                    )
                )
                mSeekBar.isClickable = false
                setImageButtonEnabledDisabled(false, mInfoButton, R.drawable.ic_info_small)
            }
        }

        internal fun setPlayPauseButtonState(isPlayingState: Boolean) {
            // Repeated calls with the same state do nothing, so the icon animation does not replay
            // every time the UI mode is set.
            if (mIsPlayingState != isPlayingState) {
                if (androidVersionSupportsAnimatedVectorGraphics()) {
                    animateButtonImages(isPlayingState)
                } else {
                    val icon = VectorDrawableCompat.create(
                        mActivity
                            .resources, if (isPlayingState) R.drawable.ic_pause else R.drawable.ic_play,
                        mActivity.theme
                    )
                    mPlayPauseButton
                        .setImageDrawable(icon)
                }
                mIsPlayingState = isPlayingState
            }
        }

        fun androidVersionSupportsAnimatedVectorGraphics(): Boolean {
            // True on API 23 and later; LOLLIPOP_MR1 is API 22.
            return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
        }

        /**
         * Plays the transition animation, then after the resource-defined duration swaps in the
         * static icon; the animated drawables exist only on the API levels where this path is
         * taken.
         */
        private fun animateButtonImages(isPlayingState: Boolean) {
            val drawable = if (isPlayingState) mPlayToPauseAnim else mPauseToPlayAnim
            mPlayPauseButton.setImageDrawable(drawable)
            val duration =
                mActivity.resources
                    .getInteger(R.integer.play_pause_animation_duration)
            // Switch to the static icon once the animation has had time to finish
            Handler(Looper.getMainLooper()).postDelayed({
                val icon = VectorDrawableCompat.create(
                    mActivity
                        .resources, if (isPlayingState) R.drawable.ic_pause else R.drawable.ic_play,
                    mActivity.theme
                )
                mPlayPauseButton.setImageDrawable(icon)
            }, duration.toLong())
            drawable!!.start()
        }

        ///////////////////////////////////////////////
//        UI Mode Methods
///////////////////////////////////////////////
        fun setUIToPausedMode() {
            setPlayPauseButtonState(false)
            setImageButtonEnabledDisabled(true, mForwardButton, R.drawable.ic_fast_forward)
            setImageButtonEnabledDisabled(true, mBackwardButton, R.drawable.ic_replay_30)
        }

        fun setUIToPlayingMode() {
            setPlayPauseButtonState(true)
            setImageButtonEnabledDisabled(true, mRestartButton, R.drawable.ic_restart)
            setImageButtonEnabledDisabled(true, mForwardButton, R.drawable.ic_fast_forward)
            setImageButtonEnabledDisabled(true, mBackwardButton, R.drawable.ic_replay_30)
        }

        /**
         * At position 0, restart and backward are disabled because there is nothing behind the
         * current point.
         */
        private fun setUIToReachedBeginningMode() {
            setPlayPauseButtonState(true)
            setImageButtonEnabledDisabled(false, mRestartButton, R.drawable.ic_restart)
            setImageButtonEnabledDisabled(true, mForwardButton, R.drawable.ic_fast_forward)
            setImageButtonEnabledDisabled(false, mBackwardButton, R.drawable.ic_replay_30)
        }

        fun setUIToReachedEndMode() {
            setImageButtonEnabledDisabled(true, mRestartButton, R.drawable.ic_restart)
            setImageButtonEnabledDisabled(false, mForwardButton, R.drawable.ic_fast_forward)
            setImageButtonEnabledDisabled(true, mBackwardButton, R.drawable.ic_replay_30)
        }

        fun setSeekCompleteSettings() {
            // Only on API 23+ were the controls disabled by a spin, so only then are the
            // animations stopped and the controls re-enabled.
            if (androidVersionSupportsAnimatedVectorGraphics()) {
                mForwardButtonDrawable!!.stop()
                mBackwardButtonDrawable!!.stop()
                val currentPosition = mAudioPlaybackControl!!.currentPlayPosition
                enablePlaybackControls(true)

                // After a seek that lands exactly at 0, the buttons switch to beginning mode.
                if (currentPosition == 0) {
                    setUIToReachedBeginningMode()
                }
            }
        }

        ///////////////////////////////////////////////
//           ViewHolder
///////////////////////////////////////////////
        init {
            mPlayPauseButton = mActivity.findViewById(R.id.play_pause_button)
            mBackwardButton = mActivity.findViewById(R.id.player_backward)
            mForwardButton = mActivity.findViewById(R.id.player_forward)
            mRestartButton = mActivity.findViewById(R.id.player_restart)
            mInfoButton = findViewById(R.id.player_info)
            mTextProgress = mActivity.findViewById(R.id.textViewProgress)
            mCurrentPlaybackTimeLabel = mActivity.findViewById(R.id.timeCompleted)
            mTotalDurationLabel = mActivity.findViewById(R.id.totalDuration)
            mSeekBar = mActivity.findViewById(R.id.seekBar1)
            mRecyclerView = mActivity.findViewById(R.id.play_chapters_list)
            // The animated drawables are created only on supported versions; on older ones they
            // stay null and callers check the version before using them.
            if (androidVersionSupportsAnimatedVectorGraphics()) {
                mPlayToPauseAnim = AnimatedVectorDrawableCompat
                    .create(mActivity, R.drawable.avd_play_to_pause)
                mPauseToPlayAnim = AnimatedVectorDrawableCompat
                    .create(mActivity, R.drawable.avd_pause_to_play)
                mForwardButtonDrawable = AnimatedVectorDrawableCompat
                    .create(mActivity, R.drawable.avd_forward_spin)
                mBackwardButtonDrawable = AnimatedVectorDrawableCompat
                    .create(mActivity, R.drawable.avd_backward_spin)
            }
        }
    }

    companion object {
        private val LOG_TAG = AudioPlayerActivity::class.java.simpleName
        /**
         * Public so other code can map progress against the same scale.
         */
        const val SEEKBAR_MAX = 1000 // max value of progress bar - scaled to a 1000 to make
        //more granualar than 100%
        private const val SEEK_BACKWARD_TIME = 30000 // 30 second
        private const val SEEK_FORWARD_TIME = 300000 // 5 minutes
        private const val UI_UPDATE_INTERVAL_MS: Long = 1000
        /**
         * Static, so it spans activity instances; it holds the one instance currently registered
         * with EventBus.
         */
        private var mLastRegisteredPlayer: AudioPlayerActivity? = null
        /**
         * SRC_IN with gray repaints every visible pixel gray while keeping the icon's shape and
         * transparency; the drawable passed in is modified and returned.
         */
        private fun convertDrawableToGrayScale(d: Drawable?): Drawable? {
            if (d == null) {
                return null
            }
            d.colorFilter =
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    Color.GRAY,
                    BlendModeCompat.SRC_IN
                )
            return d
        }
    }
}
