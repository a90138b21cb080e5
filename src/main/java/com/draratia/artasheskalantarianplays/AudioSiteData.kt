/*
 * Parses a site's JSON root into the inherited header fields plus the plays under "audioplays",
 * and finds a play by its playback Uri. audioPlayInfoList stays null until a list parse succeeds.
 * If that array is missing or any entry is not an object, parseAudioSiteDataFromJson logs the
 * whole root to Crashlytics and returns null.
 */
package com.draratia.artasheskalantarianplays

import android.net.Uri
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AudioSiteData : AudioSiteHeaderData() {

    var audioPlayInfoList: ArrayList<AudioPlayInfo>? = null
        private set

    private fun parseAudioPlayList(playJsonArray: JSONArray) {
        val length = playJsonArray.length()
        audioPlayInfoList = ArrayList(length)

        for (i in 0 until length) {
            val playJsonObject = playJsonArray.getJSONObject(i)
            val audioPlayInfo = AudioPlayInfo.parseAudioPlayFromJson(playJsonObject)
            audioPlayInfoList!!.add(audioPlayInfo)
        }
    }

    /**
     * Linear scan returning the first index whose Uri equals playbackUrl, or -1 when none matches.
     * Uri equality compares string forms.
     */
    fun findPlayingAudioIndex(playbackUrl: Uri): Int {
        for (i in audioPlayInfoList!!.indices) {
            if (audioPlayInfoList!![i].uri == playbackUrl) {
                return i
            }
        }
        Log.e(LOG_TAG, "We could not find URL " + playbackUrl
                + " in the list")
        return -1
    }

    companion object {

        private const val LOG_TAG = "AudioSiteData"

        private const val ASD_FIELDNAME_AUDIOPLAYS = "audioplays"

        fun parseAudioSiteDataFromJson(rootObj: JSONObject): AudioSiteData? {
            val parsedData = AudioSiteData()

            // Runs before the play list, so header fields are set even on the path that returns
            // null.
            parsedData.parseAudioSiteHeader(rootObj)

            try {
                val playArray = rootObj.getJSONArray(ASD_FIELDNAME_AUDIOPLAYS)
                parsedData.parseAudioPlayList(playArray)
            } catch (e: JSONException) {
                e.printStackTrace()
                val errorMessage = String.format("Could not parse play list, result is %s",
                        rootObj.toString())
                FirebaseCrashlytics.getInstance().log(errorMessage)
                return null
            }
            return parsedData
        }

    }

}
