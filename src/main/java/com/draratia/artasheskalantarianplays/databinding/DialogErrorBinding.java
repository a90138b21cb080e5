/*
 * Binds the error dialog layout: a LinearLayout root with a message text view and an OK button.
 * Either inflate overload builds the tree and calls bind, which finds both views before building
 * the holder. Callers set errorDialogMessage and handle clicks on errorDialogOKBtn.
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

public final class DialogErrorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView errorDialogMessage;

  @NonNull
  public final Button errorDialogOKBtn;

  private DialogErrorBinding(@NonNull LinearLayout rootView,
      @NonNull TextView errorDialogMessage, @NonNull Button errorDialogOKBtn) {
    this.rootView = rootView;
    this.errorDialogMessage = errorDialogMessage;
    this.errorDialogOKBtn = errorDialogOKBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always given false so that parent only supplies layout params; attachment
    // follows only when asked, and true with a null parent throws on addView.
    View root = inflater.inflate(R.layout.dialog_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogErrorBinding bind(@NonNull View rootView) {
    // id holds the ID currently being searched, so the error path can report which view was
    // absent.
    int id;
    missingId: {
      // The message view is checked first, so if both views are missing the error names
      // error_dialog_message.
      id = R.id.error_dialog_message;
      TextView errorDialogMessage = rootView.findViewById(id);
      if (errorDialogMessage == null) {
        break missingId;
      }

      id = R.id.error_dialog_OK_btn;
      Button errorDialogOKBtn = rootView.findViewById(id);
      if (errorDialogOKBtn == null) {
        break missingId;
      }

      // Both views were found; the cast still throws ClassCastException if the root is not a
      // LinearLayout.
      return new DialogErrorBinding((LinearLayout) rootView, errorDialogMessage, errorDialogOKBtn);
    }
    // Runs only after a break; the resource name of the failing ID goes into the
    // NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
