package com.draratia.artasheskalantarianplays

import android.content.Context
import android.net.Uri

interface IAudioPlaybackControl {
    fun initPlayer(context: Context, siteInfo: AudioSiteHeaderData?, audioPlayInfo: AudioPlayInfo?): Boolean
    fun startPlayer()
    fun getPlaybackUrl(): Uri?
    fun stopPlayer()
    fun cleanUpPlayer()
    fun pausePlayer()
    fun isAudioPlaying(): Boolean
    fun seekToLocation(msec: Int)
    /**
     * Overload that lets the caller choose whether playback resumes once the seek completes;
     * positions are in milliseconds.
     */
    fun seekToLocation(msec: Int, shouldPlayAfterSeek: Boolean)
    fun getCurrentPlayPosition(): Int
    fun getPlayDuration(): Int
}
