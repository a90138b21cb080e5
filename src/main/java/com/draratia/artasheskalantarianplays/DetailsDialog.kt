/*
 * Shows a popup without a title bar, holding a play's author, title, producer, cast and year plus
 * an optional play button. The private constructor means dialogs come only from showDetailsDialog,
 * which fills the views from an AudioPlayInfo and shows the dialog. A touch reaching the dialog's
 * onTouchEvent dismisses it. The play button dismisses first and then forwards the click to the
 * caller's listener.
 */
package com.draratia.artasheskalantarianplays

import android.app.Dialog
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.ImageButton
import android.widget.TextView

class DetailsDialog private constructor(context: Context) : Dialog(context) {

    override fun onTouchEvent(event: MotionEvent): Boolean {
        dismiss()
        return super.onTouchEvent(event)
    }

    companion object {
        @JvmStatic
        fun showDetailsDialog(context: Context, audioPlayInfo: AudioPlayInfo, showPlayButton: Boolean,
                              playPressedListener: View.OnClickListener?) {
            val dialog = DetailsDialog(context)
            // Window features must be requested before setContentView, or the call throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_details)

            val authorView = dialog.findViewById<TextView>(R.id.dialog_play_author)
            val titleView = dialog.findViewById<TextView>(R.id.dialog_play_title)
            val producerView = dialog.findViewById<TextView>(R.id.dialog_play_producer)
            val actorsView = dialog.findViewById<TextView>(R.id.dialog_play_actors)
            val yearView = dialog.findViewById<TextView>(R.id.dialog_play_year)

            authorView.text = audioPlayInfo.author
            titleView.text = audioPlayInfo.title
            val format = context.resources.getString(R.string.producer)
            // The producer label is prefixed even when producer is empty.
            producerView.text = "$format ${audioPlayInfo.producer}"
            val cast = audioPlayInfo.cast
            // A null or empty cast leaves the actors view with whatever text the layout gives it.
            if (cast?.isNotEmpty() == true) {
                val actorFormat = context.resources.getString(R.string.actors)
                actorsView.text = "$actorFormat $cast"
            }
            val year = audioPlayInfo.year
            // -1 is the parser's value for a missing or non-numeric year.
            if (year != -1) {
                yearView.visibility = View.VISIBLE
                yearView.text = year.toString()
            } else {
                yearView.visibility = View.GONE
            }

            val playBtn = dialog.findViewById<ImageButton>(R.id.dialog_play_btn)
            if (showPlayButton) {
                playBtn.visibility = View.VISIBLE
                // The listener may be null, in which case the button only closes the dialog.
                playBtn.setOnClickListener { view ->
                    dialog.dismiss()
                    playPressedListener?.onClick(view)
                }
            } else {
                playBtn.visibility = View.GONE
            }

            dialog.show()
        }
    }
}
