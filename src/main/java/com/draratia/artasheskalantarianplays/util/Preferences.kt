/*
 * Saves and restores an audio playback position for each URL in the app's default shared
 * preferences. setAppContext must run before any other call, because the others use prefs with !!
 * and would throw if it is still null.
 */
package com.draratia.artasheskalantarianplays.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.preference.PreferenceManager

object Preferences {
    private var prefs: SharedPreferences? = null
    const val LOG_TAG = "Preferences"

    @JvmStatic
    fun setAppContext(context: Context) {
        // Only the first call binds prefs; later contexts are ignored.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context)
        }
    }

    fun resetPreferences() {
        val editor = prefs!!.edit()
        editor.clear()
        editor.apply()
    }

    @JvmStatic
    fun saveAudioPlayLocation(url: String, location: Int) {
        val editor = prefs!!.edit()
        val key = makeUrlPreferenceKey(url)
        Log.v(LOG_TAG, String.format("Saving audio play %s location to %d", key, location))

        editor.putInt(key, location)
        editor.apply()
    }

    private fun makeUrlPreferenceKey(url: String): String {
        // The key holds the URL's hash code, not the URL itself.
        return "play_" + url.hashCode()
    }

    @JvmStatic
    fun getLastAudioPlayLocation(url: String): Int {
        val key = makeUrlPreferenceKey(url)
        // Returns 0 when nothing was saved for this URL, including after resetPreferences.
        val location = prefs!!.getInt(key, 0)
        Log.v(LOG_TAG, String.format("Got audio play %s location as %d", key, location))
        return location
    }
}
