/*
 * Holds the views of the error layout: a description text, an error text, a got-it button and the
 * root LinearLayout. The root is exposed both as the binding root and as statusLayout. inflate
 * expands the layout and delegates to bind, which checks the three children in field order and
 * throws, naming the first one missing. All fields are final and set once in the private
 * constructor, so callers only read them after inflate or bind returns.
 */
package com.norletor.smartnotificationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.smartnotificationui.R;

public final class ErrorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView errorDescription;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final Button gotIt;

  /**
   * Refers to the same object as rootView, because bind takes it from the cast root rather than
   * from a child lookup.
   */
  @NonNull
  public final LinearLayout statusLayout;

  private ErrorBinding(@NonNull LinearLayout rootView, @NonNull TextView errorDescription,
      @NonNull TextView errorText, @NonNull Button gotIt, @NonNull LinearLayout statusLayout) {
    this.rootView = rootView;
    this.errorDescription = errorDescription;
    this.errorText = errorText;
    this.gotIt = gotIt;
    this.statusLayout = statusLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ErrorBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot stays false so the call returns the error layout's root rather than the parent,
    // and bind needs that root. Attaching happens below, which needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ErrorBinding bind(@NonNull View rootView) {
    int id;
    // Checks run in the order errorDescription, errorText, gotIt, and the first miss wins. If both
    // errorText and gotIt are absent, the exception names errorText only.
    missingId: {
      id = R.id.errorDescription;
      TextView errorDescription = ViewBindings.findChildViewById(rootView, id);
      if (errorDescription == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.gotIt;
      Button gotIt = ViewBindings.findChildViewById(rootView, id);
      if (gotIt == null) {
        break missingId;
      }

      // No lookup is needed because the status layout is the root itself. A root that is not a
      // LinearLayout fails here with ClassCastException instead of the missing-view error.
      LinearLayout statusLayout = (LinearLayout) rootView;

      return new ErrorBinding((LinearLayout) rootView, errorDescription, errorText, gotIt,
          statusLayout);
    }
    // The message ends with the full resource name, for example
    // "com.norletor.smartnotificationui:id/gotIt" when the button is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
