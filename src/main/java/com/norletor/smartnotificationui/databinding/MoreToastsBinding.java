/*
 * Binds the more_toasts layout, whose root ConstraintLayout doubles as the background and holds
 * one required text view. inflate expands the layout and hands the root to bind. bind casts the
 * root, finds toastText, and throws with the resource name if that view is missing.
 */
package com.norletor.smartnotificationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.smartnotificationui.R;

public final class MoreToastsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The same object as rootView. bind assigns it from the cast root, not from a child lookup.
   */
  @NonNull
  public final ConstraintLayout moreToastsBackground;

  @NonNull
  public final TextView toastText;

  private MoreToastsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout moreToastsBackground, @NonNull TextView toastText) {
    this.rootView = rootView;
    this.moreToastsBackground = moreToastsBackground;
    this.toastText = toastText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MoreToastsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MoreToastsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view as the layout root that bind expects.
    // attachToParent true then adds it by hand, which needs a non-null parent.
    View root = inflater.inflate(R.layout.more_toasts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MoreToastsBinding bind(@NonNull View rootView) {
    // The cast runs before the child lookup, so a root of the wrong type fails with
    // ClassCastException even when toastText is present.
    ConstraintLayout moreToastsBackground = (ConstraintLayout) rootView;

    int id = R.id.toastText;
    TextView toastText = ViewBindings.findChildViewById(rootView, id);
    // With only one required child there is no labeled block, and the error is thrown directly
    // from here.
    if (toastText == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new MoreToastsBinding((ConstraintLayout) rootView, moreToastsBackground, toastText);
  }
}
