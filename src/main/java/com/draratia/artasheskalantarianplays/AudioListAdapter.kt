/*
 * Shows a list of audio plays in a RecyclerView and turns row taps into EventBus events that carry
 * the site data and the tapped play as JSON strings. onBindViewHolder fills each row from the
 * AudioSiteData that setAudioSiteData supplies. It loads a cover with Picasso, or falls back to a
 * generated template cover that stays tied to each title and author. Playback events from
 * AudioPlayerService move the highlight by storing the playing position in mItemPlaying and
 * rebinding the old and new rows. setAudioSiteData must receive non-null data before the list is
 * laid out, because getItemCount and binding dereference it with !!.
 */
package com.draratia.artasheskalantarianplays

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.draratia.artasheskalantarianplays.util.Helper
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.util.HashMap
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

/**
 * Registers itself with the default EventBus on construction, so playback events update the
 * highlighted row until its screen unregisters it when destroyed.
 */
class AudioListAdapter internal constructor(private val mContext: Context) : RecyclerView.Adapter<AudioListAdapter.ViewHolder>() {

    private var mAudioSiteData: AudioSiteData? = null
    /**
     * Adapter position of the highlighted row, or -1 when no row is highlighted; every bind
     * compares against it.
     */
    private var mItemPlaying = -1

    /**
     * Rebinds every row but keeps mItemPlaying, so a stale index can stay highlighted if the new
     * list is ordered differently.
     */
    fun setAudioSiteData(siteData: AudioSiteData?) {
        mAudioSiteData = siteData
        notifyDataSetChanged()
    }

    /**
     * siteData holds the site's basic fields as JSON and currentPlayStr holds the tapped play; the
     * views are for shared-element transitions and are null when the dialog starts playback.
     */
    class ItemClickedEvent constructor(
        val startToPlay: Boolean,
        val siteData: String,
        val currentPlayStr: String,
        val titleView: View?,
        val authorView: View?,
        val buttonView: View?
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.item_audioplaylist, parent, false)
        return ViewHolder(v)
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val txtAuthor: TextView = v.findViewById(R.id.playlist_item_author)
        val txtTitle: TextView = v.findViewById(R.id.playlist_item_title)
        val playBtn: ImageButton = v.findViewById(R.id.playlist_item_play_button)
        val separatorView: View = v.findViewById(R.id.playlist_item_view_separator)
        val playIcon: ImageView = v.findViewById(R.id.playlist_item_play_image)
        val playIconText: TextView = v.findViewById(R.id.playlist_item_play_image_label)
        val playInfoRoot: ViewGroup = v.findViewById(R.id.playlist_item_root)
        val itemBackground: ViewGroup = v.findViewById(R.id.playlist_item_body)
        /**
         * Drawable id of the generated cover last shown in this holder, or 0 before one is chosen.
         */
        var iconResId: Int = 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val audioPlayInfo = mAudioSiteData!!.audioPlayInfoList!![position]

        val titleView = holder.txtTitle
        holder.txtAuthor.text = audioPlayInfo.author
        val authorView = holder.txtAuthor

        // The separator is hidden only under the last row, so the list does not end with a
        // divider.
        if (position == mAudioSiteData!!.audioPlayInfoList!!.size - 1)
            holder.separatorView.visibility = View.GONE
        else
            holder.separatorView.visibility = View.VISIBLE

        holder.txtTitle.text = audioPlayInfo.title
        showBookCover(holder, audioPlayInfo)

        // Both branches call markItemAsPlaying, because a recycled holder may still show another
        // row's highlight.
        if (mItemPlaying != -1 && mItemPlaying == position)
            markItemAsPlaying(holder, true)
        else markItemAsPlaying(holder, false)

        // The play button starts playback and passes itself as the shared button view.
        holder.playBtn.setOnClickListener { v: View? ->
            Log.i(LOG_TAG, "User clicked play!")
            launchPlayer(true, audioPlayInfo, titleView, authorView, v)
        }

        holder.playIcon.setOnClickListener {
            showInfoDialog(audioPlayInfo)
        }

        // Tapping elsewhere in the row opens the player without starting playback; the button is
        // looked up inside the tapped view.
        holder.playInfoRoot.setOnClickListener { v: View ->
            val playBtn = v.findViewById<View>(R.id.playlist_item_play_button)
            launchPlayer(false, audioPlayInfo, titleView, authorView, playBtn)
        }
    }

    /**
     * Sets colour, transition names and icon for both states, so whatever state a recycled holder
     * carried is always overwritten.
     */
    private fun markItemAsPlaying(holder: ViewHolder, itemPlaying: Boolean) {
        val backgroundColorResId = if(itemPlaying) R.color.author_text_color
                                   else R.color.light_background
        holder.itemBackground.setBackgroundColor(
            ContextCompat.getColor(mContext, backgroundColorResId)
        )

        // Only the playing row gets the animation names; other rows get empty names, so exactly
        // one set of views carries them when the player opens.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewCompat.setTransitionName(holder.playBtn,
                if (itemPlaying) mContext.getString(R.string.play_pause_button_for_animation)
                else "")
            ViewCompat.setTransitionName(holder.txtAuthor,
                if (itemPlaying) mContext.getString(R.string.play_author_for_animation)
                else "")
            ViewCompat.setTransitionName(holder.txtTitle,
                if (itemPlaying) mContext.getString(R.string.play_name_for_animation)
                else "")
        }

        val id: Int = if(itemPlaying) R.drawable.ic_play_playing else R.drawable.ic_play
        val resource: VectorDrawableCompat? = VectorDrawableCompat.create(
            mContext.resources,
            id,
            mContext.theme)
        holder.playBtn.setImageDrawable(resource)
    }

    private fun showBookCover(holder: ViewHolder, audioPlayInfo: AudioPlayInfo) {
        val coverImgUrl = audioPlayInfo.imageUrl
        val playIconLabel = holder.playIconText
        val playIconView = holder.playIcon

        // With a cover URL the title label is hidden and the empty placeholder shows while Picasso
        // loads; if the load fails, the generated cover and label replace it.
        if (!Helper.isEmpty(coverImgUrl)) {

            playIconLabel.visibility = View.GONE
            Picasso.get()
                .load(coverImgUrl)
                .resize(IMAGE_SIZE_X, IMAGE_SIZE_Y)
                .centerCrop()
                .placeholder(R.drawable.empty)
                .into(playIconView, object : Callback {
                    override fun onSuccess() {}
                    override fun onError(e: Exception) {
                        showGeneratedBookCover(holder, audioPlayInfo)
                    }
                })
        } else {
            showGeneratedBookCover(holder, audioPlayInfo)
        }
    }

    private fun showInfoDialog(audioPlayInfo: AudioPlayInfo) {

        // The dialog's action starts playback without any views, so no shared-element transition
        // is set up.
        DetailsDialog.showDetailsDialog(mContext, audioPlayInfo, true, View.OnClickListener {
            launchPlayer(true, audioPlayInfo, null, null, null)
        })
    }

    private fun launchPlayer(startToPlay: Boolean,
                             audioPlayInfo: AudioPlayInfo,
                             playTitleView: View?,
                             playAuthorView: View?,
                             playButtonView: View?) {
        Log.i(LOG_TAG, "User clicked play button")
        val onClickData: JSONObject
        val currentPlayObj: JSONObject
        // If either object cannot be turned into JSON, the error is logged and no event is posted.
        try {
            onClickData = mAudioSiteData!!.convertBasicFieldsToJson()
            currentPlayObj = audioPlayInfo.convertToJson()
        } catch (e: JSONException) {
            Log.e(LOG_TAG, "Error converting play info object to JSON")
            e.printStackTrace()
            return
        }

        EventBus.getDefault().post(
            ItemClickedEvent(
                startToPlay,
                onClickData.toString(),
                currentPlayObj.toString(),
                playTitleView,
                playAuthorView,
                playButtonView
            )
        )
    }

    private fun showGeneratedBookCover(holder: ViewHolder, audioPlayInfo: AudioPlayInfo) {
        val playIconLabel = holder.playIconText
        val playIconView = holder.playIcon

        playIconLabel.visibility = View.VISIBLE
        playIconLabel.text = audioPlayInfo.title

        // The cover is chosen once per title+author through bookCoverIdMap, so a book keeps the
        // same template when it is rebound, in any holder, or scrolls back into view. A recycled
        // holder's cover belonged to another book, so it is looked up again.
        holder.iconResId = findAssociatedCoverId(audioPlayInfo.title + audioPlayInfo.author)
        if (holder.iconResId == 0) { // first viewing, cover not yet associated
            holder.iconResId = getTemplateResId() // use a generated cover as the empty cover
            associateCoverResId(audioPlayInfo.title + audioPlayInfo.author, holder.iconResId)
        }
        Picasso.get()
            .load(holder.iconResId)
            .resize(IMAGE_SIZE_X, IMAGE_SIZE_Y)
            .centerCrop()
            .into(playIconView)
    }

    /**
     * Creates the map on first use; a later call for the same name replaces its id.
     */
    private fun associateCoverResId(bookUniqueName: String, iconResId: Int) {
        if (bookCoverIdMap == null) {
            bookCoverIdMap = HashMap()
        }
        bookCoverIdMap!![bookUniqueName] = iconResId
    }

    /**
     * 0 means not associated yet, and showGeneratedBookCover relies on this.
     */
    private fun findAssociatedCoverId(bookUniqueName: String): Int {
        return if (bookCoverIdMap == null) {
            0
        } else bookCoverIdMap!![bookUniqueName] ?: 0
    }

    /**
     * Hands out templates in turn: coverNumber 0 gives empty_cover1, 3 gives empty_cover4 and 4
     * wraps back to empty_cover1. The when needs a branch for every remainder of
     * NUMBER_OF_COVER_TEMPLATES, or the throw is reached.
     */
    private fun getTemplateResId(): Int {
        val resourceType = coverNumber % NUMBER_OF_COVER_TEMPLATES
        coverNumber++
        val resId: Int = when (resourceType) {
            0 -> R.drawable.empty_cover1
            1 -> R.drawable.empty_cover2
            2 -> R.drawable.empty_cover3
            3 -> R.drawable.empty_cover4
            else -> throw RuntimeException("Programming error. Resource should be provided for empty cover number $resourceType")
        }
        return resId
    }


    /**
     * Counts templates handed out by this adapter; it only grows and drives the rotation in
     * getTemplateResId.
     */
    private var coverNumber = 0
    private var bookCoverIdMap: MutableMap<String, Int>? = null

    override fun getItemCount(): Int = mAudioSiteData!!.audioPlayInfoList!!.size

    /**
     * POSTING runs the handler on the thread that posted the event, so the notify calls below run
     * on that thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEvent(event: AudioPlayerService.EventOnPlaybackStarted) {
        showUrlAsPlaying(event.playbackUrl!!)
    }

    /**
     * Marking the old row changed before updating mItemPlaying still works, because rebinding
     * happens later, when mItemPlaying already points at the new row. For example, if row 2 was
     * playing and the URL is at row 5, both rows rebind, row 2 plain and row 5 highlighted.
     */
    fun showUrlAsPlaying(playbackUrl: Uri) {
        val playingIndex = mAudioSiteData!!.findPlayingAudioIndex(playbackUrl)
        if (mItemPlaying != -1) { // something already playing, clear highlight
            notifyItemChanged(mItemPlaying)
        }
        mItemPlaying = playingIndex
        notifyItemChanged(playingIndex) // highlight now playing
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEvent(event: AudioPlayerService.EventOnPlaybackPaused?) {
        unselectCurrentItem()
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEvent(event: AudioPlayerService.EventOnPlaybackStopped?) {
        unselectCurrentItem()
    }

    /**
     * The old row is rebound after mItemPlaying is set to -1, so it draws unhighlighted.
     */
    fun unselectCurrentItem() {
        if (mItemPlaying >= 0) notifyItemChanged(mItemPlaying) // no longer playing
        mItemPlaying = -1
    }

    /**
     * Runs after the property initializers above it, so coverNumber and bookCoverIdMap already
     * hold their start values when events can arrive.
     */
    init {
        mItemPlaying = -1 // nothing is playing
        EventBus.getDefault().register(this)
    }

    companion object {
        private const val LOG_TAG = "AudioListAdapter"
        /**
         * Pixel size that Picasso resizes every cover to, centre-cropped, for both downloaded and
         * generated covers.
         */
        private const val IMAGE_SIZE_X = 200
        private const val IMAGE_SIZE_Y = 270

        // Number of generated cover templates cycled through for books without a cover image
        private const val NUMBER_OF_COVER_TEMPLATES = 4
    }
}
