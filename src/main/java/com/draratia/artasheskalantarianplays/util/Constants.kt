package com.draratia.artasheskalantarianplays.util

/**
 * Common constant values used throughout the application. Organizing this way has two purposes:
 * centralize these values that are needed across the app in a single spot and allow for the
 * orchestration of logic to use these constants among the different files.
 */
object Constants {
    /**
     * The Key used as the extras that is needed to start the Audio Player activity
     */
    const val EXTRA_KEY_SHOULD_START_PLAYING: String = "IsPlaying"
    /**
     * The Key used as the extras that is needed to start the Audio Player activity
     */
    const val EXTRA_KEY_BUNDLE_PLAY_JSON: String = "playJson"
    /**
     * The Key used as the extras that is needed to start the Audio Player activity
     */
    const val EXTRA_KEY_SITE_DATA_JSON: String = "siteInfoJson"

    /**
     * The Action key to reference the parameters passed from the notification panel into the
     * Audio Playback service
     */
    const val EXTRA_KEY_ACTION: String = "Action"
    /**
     * The Action that tells the Audio Player that it should pause the current playback
     */
    const val EXTRA_VALUE_ACTION_PAUSE: String = "Pause"
    /**
     * The Action that tells the Audio Player that it should start playing the currently loaded
     * audio file
     */
    const val EXTRA_VALUE_ACTION_PLAY: String = "Play"
    /**
     * The Action that tells the Audio Player that it should exit and clean up the resources
     * currently being used
     */
    const val EXTRA_VALUE_ACTION_EXIT: String = "Exit"
    /**
     * The Action that tells the Audio Player that it should do absolutely nothing. Used for the
     * notification panel where the play button requires an argument, but should not actually do
     * anything.
     */
    const val EXTRA_VALUE_ACTION_NOOP: String = "Noop"
}
