/*
 * Binds the sign_in layout, which holds a region text, a sign-in button and an NFC setup button
 * under a ConstraintLayout root. The root is also exposed as signInLayout. inflate expands the
 * layout and hands the root to bind. bind checks the three children in field order and throws with
 * the resource name of the first one missing. The fields are final, so an instance keeps the same
 * views for its whole lifetime.
 */
package com.norletor.smartnotificationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.smartnotificationui.R;

public final class SignInBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView regionText;

  @NonNull
  public final Button setupNfc;

  @NonNull
  public final Button signIn;

  /**
   * The same object as rootView. bind takes it from the cast root, not from a child lookup.
   */
  @NonNull
  public final ConstraintLayout signInLayout;

  private SignInBinding(@NonNull ConstraintLayout rootView, @NonNull TextView regionText,
      @NonNull Button setupNfc, @NonNull Button signIn, @NonNull ConstraintLayout signInLayout) {
    this.rootView = rootView;
    this.regionText = regionText;
    this.setupNfc = setupNfc;
    this.signIn = signIn;
    this.signInLayout = signInLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SignInBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SignInBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Keeping attachToRoot false means the returned view is the sign-in root that bind expects,
    // not the parent. Attaching is done below, which needs a non-null parent when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.sign_in, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SignInBinding bind(@NonNull View rootView) {
    int id;
    // Order is regionText, setupNfc, signIn. If both buttons are missing, the exception names
    // setupNfc only.
    missingId: {
      id = R.id.regionText;
      TextView regionText = ViewBindings.findChildViewById(rootView, id);
      if (regionText == null) {
        break missingId;
      }

      id = R.id.setupNfc;
      Button setupNfc = ViewBindings.findChildViewById(rootView, id);
      if (setupNfc == null) {
        break missingId;
      }

      id = R.id.signIn;
      Button signIn = ViewBindings.findChildViewById(rootView, id);
      if (signIn == null) {
        break missingId;
      }

      // The root itself serves as the sign-in layout. A root of another type throws
      // ClassCastException here, after the three children have already been found.
      ConstraintLayout signInLayout = (ConstraintLayout) rootView;

      return new SignInBinding((ConstraintLayout) rootView, regionText, setupNfc, signIn,
          signInLayout);
    }
    // For a missing sign-in button the message reads "Missing required view with ID:
    // com.norletor.smartnotificationui:id/signIn".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
