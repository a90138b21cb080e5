/*
 * Collects stateless helpers used across the app: reading JSON strings, converting between
 * playback milliseconds, seekbar units and timer text, switching the app language, showing an
 * error dialog that ends its activity, and setting up Picasso and clearing its cache. The two
 * seekbar helpers are near inverses, both scaled by AudioPlayerActivity.SEEKBAR_MAX.
 */
package com.draratia.artasheskalantarianplays.util

import android.annotation.TargetApi
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.view.Window
import android.widget.Button
import android.widget.TextView

import com.draratia.artasheskalantarianplays.AudioPlayerActivity
import com.draratia.artasheskalantarianplays.R
import com.squareup.picasso.Picasso

import java.io.File
import java.util.Locale

import kotlin.math.roundToInt

import org.json.JSONObject

object Helper {
    private const val PICASSO_CACHE = "picasso-cache"

    @JvmStatic
    @JvmOverloads
    fun optString(obj: JSONObject, key: String?, defaultValue: String? = null): String? {
        // A missing key or an explicit JSON null returns defaultValue directly.
        if (obj.isNull(key)) return defaultValue
        val returnStr = if (defaultValue != null) obj.optString(key, defaultValue) else obj.optString(key)
        // A stored text of exactly "null" becomes Kotlin null, even when a default was given.
        return if (returnStr != "null") returnStr else null
    }

    @JvmStatic
    fun getProgressInSeekbarUnits(currentDuration: Int, totalDuration: Int): Int {
        // Convert the current position into thousandths of the total duration
        val percentage = (currentDuration.toDouble() / totalDuration) * AudioPlayerActivity.SEEKBAR_MAX
        return percentage.roundToInt()
    }

    @JvmStatic
    fun milliSecondsToTimer(milliseconds: Long): String {
        var finalTimerString = ""

        // Convert total duration into time
        val hours = (milliseconds / (1000 * 60 * 60)).toInt()
        // Example: 3725000 ms gives 1 hour, 2 minutes and 5 seconds, formatted as 1:02:05. Under
        // an hour the hours part is dropped, so 125000 ms gives 02:05.
        val minutes = (milliseconds % (1000 * 60 * 60) / (1000 * 60)).toInt()
        val seconds = (milliseconds % (1000 * 60 * 60) % (1000 * 60) / 1000).toInt()

        // Prepending 0 to seconds if it is one digit
        val secondsString = if (seconds < 10) {
            "0$seconds"
        } else {
            "" + seconds
        }
        // Add hours if there
        if (hours > 0) {
            // Hours are not zero-padded and appear only when nonzero.
            finalTimerString = "$hours:"
        }

        // Prepending 0 to minutes if it is one digit
        val minutesString = if (minutes < 10) {
            "0$minutes"
        } else {
            "" + minutes
        }

        finalTimerString = "$finalTimerString$minutesString:$secondsString"

        // return timer string
        return finalTimerString
    }

    @JvmStatic
    fun isEmpty(s: String?): Boolean {
        return s == null || s.isEmpty()
    }

    @JvmStatic
    fun convertLocationStringToMs(location: String): Int {
        // Expects two-digit hours and minutes at offsets 0 and 3, and seconds from offset 6, which
        // may carry a fraction. Example: "01:02:03.5" gives 3600000 + 120000 + 3500 = 3723500 ms.
        // A shorter string makes substring throw, and non-numeric parts throw
        // NumberFormatException.
        val h = location.substring(0, 2)
        val m = location.substring(3, 5)
        val s = location.substring(6)
        val hours = h.toInt()
        val minutes = m.toInt()
        val seconds = s.toDouble()
        val hoursInMilis = hours * 3600 * 1000
        val minutesInMilis = minutes * 60 * 1000
        val secondsInMilis = (seconds * 1000)
        // The sum is a Double and is truncated toward zero, so fractions of a millisecond are
        // dropped.
        return (hoursInMilis + minutesInMilis + secondsInMilis).toInt()
    }

    @JvmStatic
    fun setLanguageLocale(lang: String, activity: Activity) {
        val myLocale = Locale(lang)
        // Locale.setDefault changes the default for the whole process, not just this activity.
        Locale.setDefault(myLocale)
        // Both paths update the activity's existing resources in place, so strings loaded
        // afterwards use the new language.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            updateResourcesLocale(activity, myLocale)
        } else {
            updateResourcesLocaleLegacy(activity, myLocale)
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun updateResourcesLocale(context: Context, locale: Locale): Context {
        val configuration = context.resources.configuration
        configuration.setLocale(locale)
        // The activity's own resources take the locale too; the returned context is not kept.
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
        return context.createConfigurationContext(configuration)
    }

    private fun updateResourcesLocaleLegacy(context: Context, locale: Locale) {
        val resources = context.resources
        val configuration = resources.configuration
        configuration.locale = locale
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    @JvmStatic
    fun showGenericErrorDialogToFinishActivity(message: String?, activity: Activity) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_error)
        // Back presses cannot dismiss the dialog, so the OK button is the only exit, and it also
        // finishes the activity.
        dialog.setCancelable(false)
        val textView = dialog.findViewById<TextView>(R.id.error_dialog_message)
        textView.text = message

        val btnOK = dialog.findViewById<Button>(R.id.error_dialog_OK_btn)
        // With no transformation method, the button shows its label exactly as written.
        btnOK.transformationMethod = null
        btnOK.setOnClickListener {
            dialog.dismiss()
            activity.finish()
        }
        dialog.show()
    }


    @JvmStatic
    fun setupPicassoInstance(context: Context?) {
        val picassoBuilder = Picasso.Builder(context!!)
        val picasso = picassoBuilder.build()
        picasso.setIndicatorsEnabled(false)
        // Picasso accepts a singleton only once and refuses it after Picasso.get has created one,
        // so this must run once and before any image loading.
        Picasso.setSingletonInstance(picasso)
    }

    @JvmStatic
    fun invalidateCachedIcon(url: String?) {
        val picassoInstance = Picasso.get()
        // Removes the cached image for this url from Picasso's memory cache, so the next load does
        // not reuse it.
        picassoInstance.invalidate(url)
    }

    @JvmStatic
    fun clearCache(context: Context) {
        // Only the picasso-cache subfolder of the app cache directory is removed.
        val cacheDir = File(context.applicationContext.cacheDir, PICASSO_CACHE)
        if (cacheDir.exists()) {
            deleteFolder(cacheDir)
        }
    }

    private fun deleteFolder(fileOrDirectory: File) {
        // Children are deleted first because File.delete fails on a non-empty directory. If
        // listFiles returns null, only the directory itself is tried, and any failed delete is
        // ignored.
        if (fileOrDirectory.isDirectory) {
            fileOrDirectory.listFiles()?.forEach { child -> deleteFolder(child) }
        }
        fileOrDirectory.delete()
    }

    @JvmStatic
    fun progressToTimer(progress: Int, totalDuration: Int): Int {
        // Reverses getProgressInSeekbarUnits but truncates instead of rounding. For example,
        // progress at half of SEEKBAR_MAX with a duration of 200000 ms gives 100000 ms.
        return ((progress.toDouble() / AudioPlayerActivity.SEEKBAR_MAX) * totalDuration).toInt()
    }
}
