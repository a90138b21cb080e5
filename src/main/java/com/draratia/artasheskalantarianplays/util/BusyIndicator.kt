package com.draratia.artasheskalantarianplays.util

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.draratia.artasheskalantarianplays.AudioPlayerActivity
import com.draratia.artasheskalantarianplays.R

/**
 * Wrapper around the loading dialog that appears when the various activities are busy with work
 * meant to take up the entire screen. This includes avoiding multiple instances of it appearing.
 * For the Audio Player, a delayed busy indicator is used to prevent that heavily interactive
 * screen from blocking the UI when a rapid task just needs a second to appear in.
 */
class BusyIndicator() {
    /**
     * Non-null while an indicator is pending or showing; this is what prevents duplicate dialogs.
     */
    private var progressDialog: AlertDialog? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs on the main looper after the delay; hideBusyIndicator removes it before clearing
     * progressDialog.
     */
    private val delayedShowRunnable = Runnable {
        progressDialog!!.show()
    }

    fun showBusyIndicator(activity: Activity) {
        Log.d("Preferences", "ShowBusyIndicator")
        showBusyIndicator(activity, false)
    }

    fun showBusyIndicatorDelayed(activity: AudioPlayerActivity) {
        Log.d("Preferences", "ShowBusyIndicatorDelayed")
        showBusyIndicator(activity, true)
    }

    private fun showBusyIndicator(activity: Activity, isAudioPlayerScreen: Boolean) {
        // A second call while one is pending or showing is ignored.
        if (progressDialog != null) return
        progressDialog = AlertDialog.Builder(activity)
            .setCancelable(false)
            .setMessage(R.string.wait)
            .create()
        // On the player screen the dialog stays hidden and is shown only if still pending after
        // 900 ms, so quick tasks never flash it.
        if (isAudioPlayerScreen) {
            handler.removeCallbacks(delayedShowRunnable)
            if (progressDialog != null) progressDialog!!.hide()
            handler.postDelayed(delayedShowRunnable, DELAY_MILLIS.toLong())
        } else if (progressDialog != null) {
            progressDialog!!.show()
        }
    }

    fun hideBusyIndicator() {
        Log.d("Preferences", "HideBusyIndicator")
        // The pending show is removed before dismissing so it cannot fire on a cleared dialog.
        handler.removeCallbacks(delayedShowRunnable)
        if (progressDialog != null) {
            progressDialog!!.dismiss()
            progressDialog = null
        }
    }


    companion object {
        private const val DELAY_MILLIS = 900
    }
}
