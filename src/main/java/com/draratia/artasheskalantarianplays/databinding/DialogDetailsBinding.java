/*
 * Binds the play details dialog layout: a LinearLayout root with title, author, actors, producer
 * and year text views and an ImageButton. Either inflate overload builds the tree and passes it to
 * bind, which finds all six views in a fixed order and stops at the first that is missing. The
 * private constructor only stores the views found, so every public field of a returned instance is
 * non-null. Callers display getRoot() and fill the text fields.
 */
package com.draratia.artasheskalantarianplays.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.draratia.artasheskalantarianplays.R;

public final class DialogDetailsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dialogPlayActors;

  @NonNull
  public final TextView dialogPlayAuthor;

  @NonNull
  public final ImageButton dialogPlayBtn;

  @NonNull
  public final TextView dialogPlayProducer;

  @NonNull
  public final TextView dialogPlayTitle;

  @NonNull
  public final TextView dialogPlayYear;

  /**
   * Private, so instances come only from bind, which passes the constructor only views it has
   * already checked for null.
   */
  private DialogDetailsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView dialogPlayActors, @NonNull TextView dialogPlayAuthor,
      @NonNull ImageButton dialogPlayBtn, @NonNull TextView dialogPlayProducer,
      @NonNull TextView dialogPlayTitle, @NonNull TextView dialogPlayYear) {
    this.rootView = rootView;
    this.dialogPlayActors = dialogPlayActors;
    this.dialogPlayAuthor = dialogPlayAuthor;
    this.dialogPlayBtn = dialogPlayBtn;
    this.dialogPlayProducer = dialogPlayProducer;
    this.dialogPlayTitle = dialogPlayTitle;
    this.dialogPlayYear = dialogPlayYear;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always given false so that parent only supplies layout params; the view is
    // attached below only on request, and true with a null parent throws on addView.
    View root = inflater.inflate(R.layout.dialog_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDetailsBinding bind(@NonNull View rootView) {
    // Each lookup first stores its ID here, so after a break id identifies the view that could not
    // be found.
    int id;
    // Labeled block: a full pass returns from inside it, so control reaches the code after the
    // block only through a break.
    missingId: {
      // Search order fixes which ID is reported when several are absent; with dialog_play_btn and
      // dialog_play_year both missing, the message names dialog_play_btn.
      id = R.id.dialog_play_actors;
      TextView dialogPlayActors = rootView.findViewById(id);
      if (dialogPlayActors == null) {
        break missingId;
      }

      id = R.id.dialog_play_author;
      TextView dialogPlayAuthor = rootView.findViewById(id);
      if (dialogPlayAuthor == null) {
        break missingId;
      }

      id = R.id.dialog_play_btn;
      ImageButton dialogPlayBtn = rootView.findViewById(id);
      if (dialogPlayBtn == null) {
        break missingId;
      }

      id = R.id.dialog_play_producer;
      TextView dialogPlayProducer = rootView.findViewById(id);
      if (dialogPlayProducer == null) {
        break missingId;
      }

      id = R.id.dialog_play_title;
      TextView dialogPlayTitle = rootView.findViewById(id);
      if (dialogPlayTitle == null) {
        break missingId;
      }

      id = R.id.dialog_play_year;
      TextView dialogPlayYear = rootView.findViewById(id);
      if (dialogPlayYear == null) {
        break missingId;
      }

      // The root is cast to LinearLayout; any other root type throws ClassCastException even when
      // all six views exist.
      return new DialogDetailsBinding((LinearLayout) rootView, dialogPlayActors, dialogPlayAuthor,
          dialogPlayBtn, dialogPlayProducer, dialogPlayTitle, dialogPlayYear);
    }
    // getResourceName converts the failing numeric ID into its resource name, which is added to
    // the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
