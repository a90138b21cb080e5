package com.draratia.artasheskalantarianplays

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.core.app.NotificationCompat

import com.draratia.artasheskalantarianplays.util.Constants
import com.draratia.artasheskalantarianplays.util.Helper

import org.json.JSONException
import org.json.JSONObject

/**
 * Utility class for creating and managing the OS notification and lockscreen elements associated
 * with the audio player.
 */
object NotificationPanel {
    /**
     * Custom notification ID passed into the Notification Manager
     */
    const val NOTIFICATIONID: Int = 2
    private const val CHANNEL_ID = "AudioPlayerChannel"
    private const val LOG_TAG = "NotificationPanel"
    /**
     * Guards channel creation so it runs at most once per process; below API O no channel is
     * created and this stays false.
     */
    private var sChannelCreated = false
    /**
     * Incremented on every content intent so each PendingIntent.getActivities call gets its own
     * request code and FLAG_UPDATE_CURRENT cannot overwrite the extras of an earlier notification.
     */
    private var sUniqueRequestCode = 5
    /**
     * One media session shared by every notification, created lazily by makeLockScreenNotification
     * on first use.
     */
    private var sMediaSession: MediaSessionCompat? = null

    /**
     * Defines the current state of the notification as it relates to the playback thread to
     * properly add the needed buttons
     */
    enum class NotificationState {
        /**
         * The Notification should be showing in disabled state with the buttons for playing and
         * pausing disabled and an hourglass to indicate that a task is happening in the background
         */
        DISABLED,

        /**
         * The Notification should be showing in paused state with an icon showing the option to play
         */
        PAUSED,

        /**
         * The Notification should be showing in playing state with an icon showing the option to pause
         */
        PLAYING
    }

    /**
     * Creates the notification needed to provide OS-level notification that the audio player is
     * running.
     * @param context the original activity that is creating the notification
     * @param notificationState informs the notification creator which icon should be shown. Note
     * that only the play/pause should realistically change.
     * @param playJsonStr the currently playing AudioPlayInfo in json format. This will be used to
     * parse the title/author/etc for the notification.
     * @param siteDataJsonString the AudioSiteHeaderData that this audio file comes from for
     * additional metadata
     * @return a Android notification that is ready to be used
     */
    fun getNotification(
        context: Context,
        notificationState: NotificationState,
        siteDataJsonString: String?,
        playJsonStr: String?,
        startTime: Long
    ): Notification? {
        Log.d(LOG_TAG, "getNotification with time "  + Helper.milliSecondsToTimer(startTime))
        // On API O and above the channel must exist before a notification is built against
        // CHANNEL_ID.
        ensureNotificationChannel(context)
        val bundle = Bundle()
        // The start-playing flag is true only in PLAYING state; the same bundle later becomes the
        // extras of the player activity intent.
        bundle.putBoolean(Constants.EXTRA_KEY_SHOULD_START_PLAYING, notificationState == NotificationState.PLAYING)
        bundle.putString(Constants.EXTRA_KEY_BUNDLE_PLAY_JSON, playJsonStr)
        bundle.putString(Constants.EXTRA_KEY_SITE_DATA_JSON, siteDataJsonString)
        return makeLockScreenNotification(context, bundle, notificationState, startTime)
    }

    private fun ensureNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!sChannelCreated) {
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val appName = context.getString(R.string.app_name)
                val channel =
                    NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_MIN)
                channel.enableLights(false)
                channel.enableVibration(false)
                channel.importance = NotificationManager.IMPORTANCE_MIN
                notificationManager.createNotificationChannel(channel)
                sChannelCreated = true
            }
        }
    }

    private fun makeLockScreenNotification(
        context: Context,
        originalExtras: Bundle?,
        notificationState: NotificationState,
        startTime: Long
    ): Notification? {
        // The session is created once, and its playback state (playing at 100 ms, speed 1.0,
        // play/pause action only) is set only here.
        if(sMediaSession == null) {
            sMediaSession = MediaSessionCompat(context, "Tag")
            val state = PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                .setState(PlaybackStateCompat.STATE_PLAYING, 100L, 1.0f)
                .build()
            sMediaSession!!.setPlaybackState(state)
        }

        // Malformed play JSON yields null, so the caller gets no notification rather than an
        // exception.
        val audioPlay: AudioPlayInfo?
        try {
            audioPlay = extractCurrentAudioPlay(originalExtras)
        } catch (e: JSONException) {
            e.printStackTrace()
            return null
        }
        if (audioPlay != null) {
            return createLockScreenNotification(
                context,
                originalExtras,
                notificationState,
                audioPlay,
                startTime,
            )
        }
        // Also null when the bundle holds no play JSON.
        return null
    }

    /**
     * Returns null when extras or the play string are null; throws JSONException on malformed
     * JSON.
     */
    private fun extractCurrentAudioPlay(extras: Bundle?): AudioPlayInfo? {
        var audioPlayInfo: AudioPlayInfo? = null
        if (extras != null) {
            val playStr = extras.getString(Constants.EXTRA_KEY_BUNDLE_PLAY_JSON)
            if (playStr != null) {
                Log.d(LOG_TAG, "Extras: extractCurrentAudioPlay playStr is $playStr")
                val entry: JSONObject = JSONObject(playStr)
                audioPlayInfo = AudioPlayInfo.parseAudioPlayFromJson(entry)
            }
        }
        return audioPlayInfo
    }


    private fun createLockScreenNotification(
        context: Context,
        originalExtras: Bundle?,
        notificationState: NotificationState,
        currentPlayInfo: AudioPlayInfo,
        startTime: Long,
    ): Notification {
        // Relies on makeLockScreenNotification having created the session before this call.
        val sessionToken = sMediaSession!!.sessionToken

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        // Compact view shows actions 0 and 1, which are the state button and the close button in
        // the order addButtons adds them.
        val style = androidx.media.app.NotificationCompat.MediaStyle(builder)
            .setShowActionsInCompactView(0, 1)
            .setMediaSession(sessionToken)
        // The chronometer counts from now minus startTime, so startTime 90000 starts it at 1:30; a
        // negative startTime sets the time to 0.
        builder.setStyle(style)
            .setContentTitle(currentPlayInfo.author)
            .setSmallIcon(R.drawable.notification_icon)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setUsesChronometer(true)
            .setWhen(if (startTime >= 0) System.currentTimeMillis()  - startTime else 0L)
            .setContentIntent(makeMainIntent(context, originalExtras))
            .setContentText(currentPlayInfo.title)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.start_icon))
            .setChannelId(CHANNEL_ID)
        // Buttons are added after the style so their indices match setShowActionsInCompactView.
        addButtons(context, notificationState, currentPlayInfo, originalExtras, builder)

        return builder.build()
    }

    /**
     * Builds a back stack with the list activity beneath the player activity; originalExtras must
     * be non-null or the !! throws.
     */
    private fun makeMainIntent(context: Context, originalExtras: Bundle?): PendingIntent {
        val lockScreenIntent = Intent(context, AudioListActivity::class.java)
        lockScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val audioPlayIntent = Intent(context, AudioPlayerActivity::class.java)
        audioPlayIntent.putExtras(originalExtras!!)

        val intents = arrayOf(lockScreenIntent, audioPlayIntent)
        return PendingIntent.getActivities(
            context,
            sUniqueRequestCode++,
            intents,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun addButtons(
        context: Context,
        notificationState: NotificationState,
        currentPlayInfo: AudioPlayInfo,
        originalExtras: Bundle?,
        builder: NotificationCompat.Builder
    ) {
        // The service receives the current play JSON; if serialization fails an empty string is
        // sent instead.
        val intent = Intent(context, AudioPlayerService::class.java)
        var jsonStr = ""
        try {
            jsonStr = currentPlayInfo.convertToJson().toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        intent.putExtra(Constants.EXTRA_KEY_BUNDLE_PLAY_JSON, jsonStr)
        intent.putExtra(Constants.EXTRA_KEY_SITE_DATA_JSON, originalExtras?.getString(Constants.EXTRA_KEY_SITE_DATA_JSON))

        val icon: Int
        val buttonText: String
        when (notificationState) {
            NotificationState.PLAYING -> {
                icon = R.drawable.ic_pause
                buttonText = Constants.EXTRA_VALUE_ACTION_PAUSE
            }

            NotificationState.PAUSED -> {
                icon = R.drawable.ic_play
                buttonText = Constants.EXTRA_VALUE_ACTION_PLAY
            }

            NotificationState.DISABLED -> {
                icon = R.drawable.ic_hourglass_empty
                buttonText = Constants.EXTRA_VALUE_ACTION_NOOP
            }
        }
        intent.putExtra(Constants.EXTRA_KEY_ACTION, buttonText)
        // The request code is the icon drawable id, so each state gets its own PendingIntent and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        val actionPendingIntent = PendingIntent.getService(
            context,
            icon,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        builder.addAction(icon, buttonText, actionPendingIntent)

        // The close button always sends the exit action, with fixed request code 5 and no flags.
        val exitIntent = Intent(context, AudioPlayerService::class.java)
        exitIntent.putExtra(Constants.EXTRA_KEY_ACTION, Constants.EXTRA_VALUE_ACTION_EXIT)
        val exitPendingIntent = PendingIntent.getService(
            context,
            5,
            exitIntent,
            0
        )
        builder.addAction(R.drawable.ic_close, "ButtonPress", exitPendingIntent)
    }

    /**
     * Removes only a notification posted under NOTIFICATIONID.
     */
    fun cancelNotification(context: Context) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(NOTIFICATIONID)
    }
}
