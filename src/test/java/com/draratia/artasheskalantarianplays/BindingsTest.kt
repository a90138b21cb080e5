/*
 * Inflates each view-binding class from the application context and checks that every view field
 * it exposes carries the id of the layout view it was bound to. Each block pairs a list of R.id
 * values with the same binding's fields in the same order, so a layout change means editing both
 * lists together. The list screen's binding has a single view, its recycler, and is checked alone
 * at the end.
 */
package com.draratia.artasheskalantarianplays

import android.view.LayoutInflater
import com.draratia.artasheskalantarianplays.databinding.ActivityAudioListBinding
import com.draratia.artasheskalantarianplays.databinding.ActivityAudioPlayerBinding
import com.draratia.artasheskalantarianplays.databinding.AdLayoutBinding
import com.draratia.artasheskalantarianplays.databinding.DialogAboutBinding
import com.draratia.artasheskalantarianplays.databinding.DialogDetailsBinding
import com.draratia.artasheskalantarianplays.databinding.DialogErrorBinding
import com.draratia.artasheskalantarianplays.databinding.ItemAudioplaylistBinding
import com.draratia.artasheskalantarianplays.databinding.ItemPlaychapterlistBinding
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Needs only the app and the Robolectric runner from AppTestSupport; no activity is launched, so
 * layouts inflate against the application itself.
 */
class BindingsTest : AppTestSupport() {
    @Test
    fun eachBindingInflatesItsLayoutWithEveryViewItLooksUp() {
        // One inflater serves every binding below.
        val inflater = LayoutInflater.from(app)
        val player = ActivityAudioPlayerBinding.inflate(inflater)
        // The comparison is position by position. A generated binding whose view is absent from
        // the layout fails in inflate, while a field bound to a view with another id fails at this
        // assert.
        assertEquals(listOf(R.id.chapters_section_title, R.id.play_author, R.id.play_chapters_card, R.id.play_chapters_list,
            R.id.play_info_frame, R.id.play_name, R.id.play_pause_button, R.id.player_backward, R.id.player_forward,
            R.id.player_info, R.id.player_restart, R.id.seekBar1, R.id.textViewProgress, R.id.timeCompleted, R.id.totalDuration),
            with(player) { listOf(chaptersSectionTitle, playAuthor, playChaptersCard, playChaptersList, playInfoFrame, playName,
                playPauseButton, playerBackward, playerForward, playerInfo, playerRestart, seekBar1, textViewProgress,
                timeCompleted, totalDuration) }.map { it.id })
        // The row layout whose title and author ids AppStart and ListScreenTest read from each
        // list row.
        val row = ItemAudioplaylistBinding.inflate(inflater)
        assertEquals(listOf(R.id.playlist_item_author, R.id.playlist_item_body, R.id.playlist_item_image_frame,
            R.id.playlist_item_play_button, R.id.playlist_item_play_image, R.id.playlist_item_play_image_label,
            R.id.playlist_item_root, R.id.playlist_item_title, R.id.playlist_item_view_separator),
            with(row) { listOf(playlistItemAuthor, playlistItemBody, playlistItemImageFrame, playlistItemPlayButton,
                playlistItemPlayImage, playlistItemPlayImageLabel, playlistItemRoot, playlistItemTitle,
                playlistItemViewSeparator) }.map { it.id })
        // ListScreenTest reads five of these text views and clicks dialog_play_btn to start the
        // player.
        val details = DialogDetailsBinding.inflate(inflater)
        assertEquals(listOf(R.id.dialog_play_actors, R.id.dialog_play_author, R.id.dialog_play_btn, R.id.dialog_play_producer,
            R.id.dialog_play_title, R.id.dialog_play_year),
            with(details) { listOf(dialogPlayActors, dialogPlayAuthor, dialogPlayBtn, dialogPlayProducer, dialogPlayTitle,
                dialogPlayYear) }.map { it.id })
        // Ids of one row in the player's chapter list.
        val chapter = ItemPlaychapterlistBinding.inflate(inflater)
        assertEquals(listOf(R.id.chapter_frame, R.id.chapter_name, R.id.chapter_separator, R.id.chapter_time_left),
            with(chapter) { listOf(chapterFrame, chapterName, chapterSeparator, chapterTimeLeft) }.map { it.id })
        // ListScreenTest looks for the banner as the first child of adViewContainer and checks
        // adViewLayout's visibility.
        val ad = AdLayoutBinding.inflate(inflater)
        assertEquals(listOf(R.id.adViewContainer, R.id.adViewLayout), listOf(ad.adViewContainer, ad.adViewLayout).map { it.id })
        // The about and error dialog ids that ListScreenTest clicks and reads through the menu and
        // the failed start.
        val about = DialogAboutBinding.inflate(inflater)
        assertEquals(listOf(R.id.about_dialog_dismiss_btn, R.id.app_version), listOf(about.aboutDialogDismissBtn, about.appVersion).map { it.id })
        val error = DialogErrorBinding.inflate(inflater)
        assertEquals(listOf(R.id.error_dialog_message, R.id.error_dialog_OK_btn), listOf(error.errorDialogMessage, error.errorDialogOKBtn).map { it.id })
        // The list screen's only bound view, the recycler that every row helper looks up.
        assertEquals(R.id.my_recycler_view, ActivityAudioListBinding.inflate(inflater).myRecyclerView.id)
    }
}
