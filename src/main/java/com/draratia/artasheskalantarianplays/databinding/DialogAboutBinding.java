/*
 * Binds the about dialog layout: a LinearLayout root with a dismiss button and a version text
 * view. Either inflate overload builds the tree and calls bind, which checks both IDs before
 * building the holder. Callers show getRoot() and fill appVersion or handle clicks on
 * aboutDialogDismissBtn.
 */
package com.draratia.artasheskalantarianplays.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.draratia.artasheskalantarianplays.R;

public final class DialogAboutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button aboutDialogDismissBtn;

  @NonNull
  public final TextView appVersion;

  private DialogAboutBinding(@NonNull LinearLayout rootView,
      @NonNull Button aboutDialogDismissBtn, @NonNull TextView appVersion) {
    this.rootView = rootView;
    this.aboutDialogDismissBtn = aboutDialogDismissBtn;
    this.appVersion = appVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always given false so that parent only supplies layout params; attachment
    // follows only when requested, and true with a null parent throws on addView.
    View root = inflater.inflate(R.layout.dialog_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAboutBinding bind(@NonNull View rootView) {
    // id keeps the ID being searched, so the error path can name the view that was absent.
    int id;
    missingId: {
      // The button is checked before the version text, so if both are absent the message names
      // about_dialog_dismiss_btn.
      id = R.id.about_dialog_dismiss_btn;
      Button aboutDialogDismissBtn = rootView.findViewById(id);
      if (aboutDialogDismissBtn == null) {
        break missingId;
      }

      id = R.id.app_version;
      TextView appVersion = rootView.findViewById(id);
      if (appVersion == null) {
        break missingId;
      }

      // Both views are non-null here; the cast still throws ClassCastException if the root is not
      // a LinearLayout.
      return new DialogAboutBinding((LinearLayout) rootView, aboutDialogDismissBtn, appVersion);
    }
    // Runs only after a break; the failing ID is turned into its resource name for the
    // NullPointerException text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
