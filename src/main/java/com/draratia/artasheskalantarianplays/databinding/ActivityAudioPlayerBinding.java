/*
 * Holds typed references to the views of the audio player screen: the chapter card and list, the
 * info frame, the play title and author texts, the playback buttons, the seek bar and the time and
 * progress texts. Either inflate overload builds the layout, and bind resolves every ID against
 * the root in a fixed order, failing on the first absent view. The private constructor only stores
 * what bind found, so a built instance has every field non-null. The root must be a LinearLayout
 * because bind casts it, and getRoot returns that same object for display.
 */
package com.draratia.artasheskalantarianplays.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.draratia.artasheskalantarianplays.R;

public final class ActivityAudioPlayerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView chaptersSectionTitle;

  @NonNull
  public final TextView playAuthor;

  @NonNull
  public final CardView playChaptersCard;

  @NonNull
  public final RecyclerView playChaptersList;

  @NonNull
  public final LinearLayout playInfoFrame;

  @NonNull
  public final TextView playName;

  @NonNull
  public final ImageButton playPauseButton;

  @NonNull
  public final ImageButton playerBackward;

  @NonNull
  public final ImageButton playerForward;

  @NonNull
  public final ImageButton playerInfo;

  @NonNull
  public final ImageButton playerRestart;

  @NonNull
  public final SeekBar seekBar1;

  @NonNull
  public final TextView textViewProgress;

  @NonNull
  public final TextView timeCompleted;

  @NonNull
  public final TextView totalDuration;

  /**
   * Private, so instances come only from bind, which passes the constructor only views it has
   * already checked for null.
   */
  private ActivityAudioPlayerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView chaptersSectionTitle, @NonNull TextView playAuthor,
      @NonNull CardView playChaptersCard, @NonNull RecyclerView playChaptersList,
      @NonNull LinearLayout playInfoFrame, @NonNull TextView playName,
      @NonNull ImageButton playPauseButton, @NonNull ImageButton playerBackward,
      @NonNull ImageButton playerForward, @NonNull ImageButton playerInfo,
      @NonNull ImageButton playerRestart, @NonNull SeekBar seekBar1,
      @NonNull TextView textViewProgress, @NonNull TextView timeCompleted,
      @NonNull TextView totalDuration) {
    this.rootView = rootView;
    this.chaptersSectionTitle = chaptersSectionTitle;
    this.playAuthor = playAuthor;
    this.playChaptersCard = playChaptersCard;
    this.playChaptersList = playChaptersList;
    this.playInfoFrame = playInfoFrame;
    this.playName = playName;
    this.playPauseButton = playPauseButton;
    this.playerBackward = playerBackward;
    this.playerForward = playerForward;
    this.playerInfo = playerInfo;
    this.playerRestart = playerRestart;
    this.seekBar1 = seekBar1;
    this.textViewProgress = textViewProgress;
    this.timeCompleted = timeCompleted;
    this.totalDuration = totalDuration;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAudioPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent layout params and is left unattached; the caller
    // attaches it, for example through setContentView(getRoot()).
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAudioPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always given false so that parent only supplies layout params; attachment
    // happens in the next step, and true with a null parent throws on addView.
    View root = inflater.inflate(R.layout.activity_audio_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAudioPlayerBinding bind(@NonNull View rootView) {
    // Each lookup overwrites id before searching, so when a break happens id still holds the ID of
    // the view that was not found.
    int id;
    // Labeled block: every lookup either falls through to the next or breaks to the error path
    // after the block. A full pass returns from inside the block, so the code after it runs only
    // on failure.
    missingId: {
      // Lookups run in this order, so if several views are absent the message names the first one
      // here; with both play_author and seekBar1 missing, the error cites play_author.
      id = R.id.chapters_section_title;
      TextView chaptersSectionTitle = rootView.findViewById(id);
      if (chaptersSectionTitle == null) {
        break missingId;
      }

      id = R.id.play_author;
      TextView playAuthor = rootView.findViewById(id);
      if (playAuthor == null) {
        break missingId;
      }

      id = R.id.play_chapters_card;
      CardView playChaptersCard = rootView.findViewById(id);
      if (playChaptersCard == null) {
        break missingId;
      }

      id = R.id.play_chapters_list;
      RecyclerView playChaptersList = rootView.findViewById(id);
      if (playChaptersList == null) {
        break missingId;
      }

      id = R.id.play_info_frame;
      LinearLayout playInfoFrame = rootView.findViewById(id);
      if (playInfoFrame == null) {
        break missingId;
      }

      id = R.id.play_name;
      TextView playName = rootView.findViewById(id);
      if (playName == null) {
        break missingId;
      }

      id = R.id.play_pause_button;
      ImageButton playPauseButton = rootView.findViewById(id);
      if (playPauseButton == null) {
        break missingId;
      }

      id = R.id.player_backward;
      ImageButton playerBackward = rootView.findViewById(id);
      if (playerBackward == null) {
        break missingId;
      }

      id = R.id.player_forward;
      ImageButton playerForward = rootView.findViewById(id);
      if (playerForward == null) {
        break missingId;
      }

      id = R.id.player_info;
      ImageButton playerInfo = rootView.findViewById(id);
      if (playerInfo == null) {
        break missingId;
      }

      id = R.id.player_restart;
      ImageButton playerRestart = rootView.findViewById(id);
      if (playerRestart == null) {
        break missingId;
      }

      id = R.id.seekBar1;
      SeekBar seekBar1 = rootView.findViewById(id);
      if (seekBar1 == null) {
        break missingId;
      }

      id = R.id.textViewProgress;
      TextView textViewProgress = rootView.findViewById(id);
      if (textViewProgress == null) {
        break missingId;
      }

      id = R.id.timeCompleted;
      TextView timeCompleted = rootView.findViewById(id);
      if (timeCompleted == null) {
        break missingId;
      }

      id = R.id.totalDuration;
      TextView totalDuration = rootView.findViewById(id);
      if (totalDuration == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a LinearLayout, even when all
      // fifteen views were found.
      return new ActivityAudioPlayerBinding((LinearLayout) rootView, chaptersSectionTitle,
          playAuthor, playChaptersCard, playChaptersList, playInfoFrame, playName, playPauseButton,
          playerBackward, playerForward, playerInfo, playerRestart, seekBar1, textViewProgress,
          timeCompleted, totalDuration);
    }
    // getResourceName turns the failing numeric ID into its full resource name, which is added to
    // the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
