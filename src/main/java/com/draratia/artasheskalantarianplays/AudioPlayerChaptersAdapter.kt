/*
 * Shows a play's chapters in a RecyclerView and highlights the row at mSelectedPosition with the
 * time left in it. Tapping a chapter name posts an EventChapterClicked on the default EventBus.
 * Callers move the highlight with updateSelection and clear it with markUnselected. Both call
 * notifyItemChanged so that onBindViewHolder restyles the rows involved. A selected position of -1
 * means no row is highlighted.
 */
package com.draratia.artasheskalantarianplays

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.greenrobot.eventbus.EventBus

internal class AudioPlayerChaptersAdapter(private val mChapterList: ArrayList<Chapter>)
    : RecyclerView.Adapter<AudioPlayerChaptersAdapter.ViewHolder>() {

    /**
     * -1 means no chapter is selected; markUnselected restores it.
     */
    private var mSelectedPosition = -1
    private var mTimeLeftToEndOfChapter: String? = null

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val playChapter: TextView = v.findViewById(R.id.chapter_name)
        val timeLeftView: TextView = v.findViewById(R.id.chapter_time_left)
        val separatorView: View = v.findViewById(R.id.chapter_separator)
        val playChapterFrame: LinearLayout = v.findViewById(R.id.chapter_frame)

        init {
            v.isClickable = true
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.item_playchapterlist, parent, false)

        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val chapter = mChapterList[position]
        holder.playChapter.text = chapter.name


        // Only the last row drops its separator.
        if (position == mChapterList.size - 1) {
            holder.separatorView.visibility = View.GONE
        } else {
            holder.separatorView.visibility = View.VISIBLE
        }

        val ctxt = holder.playChapterFrame.context
        if (mSelectedPosition == position) {

            // Only restyle the row when it is not already shown as selected
            if (holder.timeLeftView.visibility != View.VISIBLE) {
                holder.playChapterFrame.setBackgroundColor(ContextCompat.getColor(ctxt, R.color.chapter_background_selected))
                holder.playChapter.setTextColor(ContextCompat.getColor(ctxt, R.color.chapter_text_selected))
                holder.timeLeftView.visibility = View.VISIBLE // The time will be updated later with the event
                holder.timeLeftView.text = ""
            }
            // Show the time left in the selected chapter once it is known
            if (null != mTimeLeftToEndOfChapter) {
                holder.timeLeftView.text = mTimeLeftToEndOfChapter
            }
        } else {
            holder.playChapterFrame.setBackgroundColor(ContextCompat.getColor(ctxt, R.color.chapter_background))
            holder.playChapter.setTextColor(ContextCompat.getColor(ctxt, R.color.chapter_text))
            holder.timeLeftView.visibility = View.GONE
        }

        // Set on every bind so a recycled view posts the chapter it now shows, not the one it was
        // created for.
        holder.playChapter.setOnClickListener {
            Log.i(LOG_TAG, "Chapter: " + chapter.name + " selected")
            EventBus.getDefault().post(AudioPlayerActivity.EventChapterClicked(chapter))
        }
    }

    /**
     * Returns true only when the selection moves. For example, going from 2 to 3 refreshes rows 2
     * and 3 and clears the stored time. The null time then forces the new value to be stored and
     * row 3 to be refreshed again. When the same position arrives with an unchanged time, nothing
     * is notified.
     */
    fun updateSelection(position: Int, timeLeftToEndOfChapter: String): Boolean {
        var updateChapterPlaying = false

        // If the user selects a different chapter to play then the GUI should show which chapter is playing
        if (mSelectedPosition != position) {
            notifyItemChanged(mSelectedPosition)
            mSelectedPosition = position
            notifyItemChanged(position)
            updateChapterPlaying = true
            mTimeLeftToEndOfChapter = null
        }

        // We need to update the time left in chapter
        if (null == mTimeLeftToEndOfChapter || mTimeLeftToEndOfChapter != timeLeftToEndOfChapter) {
            updateTimeLeftInChapter(timeLeftToEndOfChapter)
            // Refresh the selected row so it shows the new time left
            notifyItemChanged(mSelectedPosition)
        }
        return updateChapterPlaying
    }

    private fun updateTimeLeftInChapter(timeLeftToEndOfChapter: String) {
        mTimeLeftToEndOfChapter = timeLeftToEndOfChapter
    }

    /**
     * The old row is notified before the reset so it rebinds with unselected colors.
     */
    fun markUnselected() {
        notifyItemChanged(mSelectedPosition)
        mSelectedPosition = -1
    }

    override fun getItemCount(): Int {
        return mChapterList.size
    }

    companion object {
        private const val LOG_TAG = "ChaptersAdapter"
    }
}
