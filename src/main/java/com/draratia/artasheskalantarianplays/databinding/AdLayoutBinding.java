/*
 * Binds the ad layout: a LinearLayout root holding a FrameLayout container that bind finds by ID.
 * The root is exposed twice, through getRoot() and as adViewLayout, so both refer to one object.
 * Either inflate overload inflates the layout and hands it to bind.
 */
package com.draratia.artasheskalantarianplays.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.draratia.artasheskalantarianplays.R;

public final class AdLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout adViewContainer;

  @NonNull
  public final LinearLayout adViewLayout;

  private AdLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout adViewContainer, @NonNull LinearLayout adViewLayout) {
    this.rootView = rootView;
    this.adViewContainer = adViewContainer;
    this.adViewLayout = adViewLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always given false so that parent only supplies layout params; the view is
    // attached below only on request, and true with a null parent throws on addView.
    View root = inflater.inflate(R.layout.ad_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdLayoutBinding bind(@NonNull View rootView) {
    // Only one ID is searched, so on failure id can only name the container.
    int id;
    missingId: {
      id = R.id.adViewContainer;
      FrameLayout adViewContainer = rootView.findViewById(id);
      if (adViewContainer == null) {
        break missingId;
      }

      // No lookup is done for this field: the root itself is the layout, so a root that is not a
      // LinearLayout throws ClassCastException here, before the constructor runs.
      LinearLayout adViewLayout = (LinearLayout) rootView;

      return new AdLayoutBinding((LinearLayout) rootView, adViewContainer, adViewLayout);
    }
    // Reached only when the container is absent; the resource name of its ID goes into the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
