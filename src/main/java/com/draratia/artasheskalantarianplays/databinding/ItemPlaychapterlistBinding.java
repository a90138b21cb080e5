/*
 * Wraps one chapter-list item layout and gives typed access to its root LinearLayout and its three
 * child views. Callers use inflate, which inflates the layout and hands it to bind, or pass an
 * already inflated view straight to bind. bind finds each child by id and throws if any one is
 * missing.
 */
package com.draratia.artasheskalantarianplays.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.draratia.artasheskalantarianplays.R;

public final class ItemPlaychapterlistBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout chapterFrame;

  @NonNull
  public final TextView chapterName;

  @NonNull
  public final View chapterSeparator;

  @NonNull
  public final TextView chapterTimeLeft;

  private ItemPlaychapterlistBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout chapterFrame, @NonNull TextView chapterName,
      @NonNull View chapterSeparator, @NonNull TextView chapterTimeLeft) {
    this.rootView = rootView;
    this.chapterFrame = chapterFrame;
    this.chapterName = chapterName;
    this.chapterSeparator = chapterSeparator;
    this.chapterTimeLeft = chapterTimeLeft;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPlaychapterlistBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so no parent layout params apply and the view is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPlaychapterlistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false, so the view is attached only by the explicit addView below.
    // With attachToParent true, parent must be non-null, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.item_playchapterlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPlaychapterlistBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets each failed lookup break out with id still holding the id that was
    // not found, so the error below can name it.
    missingId: {
      // The root itself serves as chapterFrame, so chapterFrame and rootView refer to the same
      // view. A root that is not a LinearLayout throws a ClassCastException here.
      LinearLayout chapterFrame = (LinearLayout) rootView;

      id = R.id.chapter_name;
      TextView chapterName = rootView.findViewById(id);
      if (chapterName == null) {
        break missingId;
      }

      id = R.id.chapter_separator;
      View chapterSeparator = rootView.findViewById(id);
      if (chapterSeparator == null) {
        break missingId;
      }

      id = R.id.chapter_time_left;
      TextView chapterTimeLeft = rootView.findViewById(id);
      if (chapterTimeLeft == null) {
        break missingId;
      }

      return new ItemPlaychapterlistBinding((LinearLayout) rootView, chapterFrame, chapterName,
          chapterSeparator, chapterTimeLeft);
    }
    // Turns the failing id into its full resource name, for example the chapter_separator id name
    // when the separator is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
