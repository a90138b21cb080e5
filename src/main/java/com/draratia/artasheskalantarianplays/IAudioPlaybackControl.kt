/*
 * Declares the contract a player offers: setup from site and track data, start, pause, stop,
 * seeking, position and duration reporting, and final cleanup.
 */
package com.draratia.artasheskalantarianplays

import android.content.Context
import android.net.Uri

interface IAudioPlaybackControl {
    fun initPlayer(context: Context, siteInfo: AudioSiteHeaderData, audioPlayInfo: AudioPlayInfo): Boolean
    fun startPlayer()
    val playbackUrl: Uri?
    fun stopPlayer()
    fun cleanUpPlayer()
    fun pausePlayer()
    val isAudioPlaying: Boolean
    fun seekToLocation(msec: Int)
    fun seekToLocation(msec: Int, shouldPlayAfterSeek: Boolean)
    val currentPlayPosition: Int
    val playDuration: Int
}
