/*
 * Binds the toast layout: an icon, a title, a text and a time, an arrow image, an inner background
 * container, and three action buttons, all under a ConstraintLayout root. inflate expands the
 * layout and passes the root to bind. bind requires all nine children and throws, naming the first
 * one missing, so a returned binding never holds a null view. The actions are separate button
 * fields, so callers configure each one directly.
 */
package com.norletor.smartnotificationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.smartnotificationui.R;

public final class ToastBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView firstToastArrow;

  /**
   * Found by id lookup rather than taken from the root, which differs from the single-toast
   * binding whose background field is the root itself.
   */
  @NonNull
  public final ConstraintLayout toastBackground;

  @NonNull
  public final Button toastFirstAction;

  @NonNull
  public final ImageView toastIcon;

  @NonNull
  public final Button toastSecondAction;

  @NonNull
  public final TextView toastText;

  @NonNull
  public final Button toastThirdAction;

  @NonNull
  public final TextView toastTime;

  @NonNull
  public final TextView toastTitle;

  private ToastBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView firstToastArrow,
      @NonNull ConstraintLayout toastBackground, @NonNull Button toastFirstAction,
      @NonNull ImageView toastIcon, @NonNull Button toastSecondAction,
      @NonNull TextView toastText, @NonNull Button toastThirdAction, @NonNull TextView toastTime,
      @NonNull TextView toastTitle) {
    this.rootView = rootView;
    this.firstToastArrow = firstToastArrow;
    this.toastBackground = toastBackground;
    this.toastFirstAction = toastFirstAction;
    this.toastIcon = toastIcon;
    this.toastSecondAction = toastSecondAction;
    this.toastText = toastText;
    this.toastThirdAction = toastThirdAction;
    this.toastTime = toastTime;
    this.toastTitle = toastTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToastBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToastBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The call returns the toast's own root, since attachToRoot is false, and bind needs that
    // root. The manual addView that follows requires a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.toast, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToastBinding bind(@NonNull View rootView) {
    int id;
    // Nine lookups run in field order, from firstToastArrow through toastTitle. If toastIcon and
    // toastTime are both missing, the error names toastIcon and toastTime is never reached.
    missingId: {
      id = R.id.firstToastArrow;
      ImageView firstToastArrow = ViewBindings.findChildViewById(rootView, id);
      if (firstToastArrow == null) {
        break missingId;
      }

      id = R.id.toastBackground;
      ConstraintLayout toastBackground = ViewBindings.findChildViewById(rootView, id);
      if (toastBackground == null) {
        break missingId;
      }

      id = R.id.toastFirstAction;
      Button toastFirstAction = ViewBindings.findChildViewById(rootView, id);
      if (toastFirstAction == null) {
        break missingId;
      }

      id = R.id.toastIcon;
      ImageView toastIcon = ViewBindings.findChildViewById(rootView, id);
      if (toastIcon == null) {
        break missingId;
      }

      id = R.id.toastSecondAction;
      Button toastSecondAction = ViewBindings.findChildViewById(rootView, id);
      if (toastSecondAction == null) {
        break missingId;
      }

      id = R.id.toastText;
      TextView toastText = ViewBindings.findChildViewById(rootView, id);
      if (toastText == null) {
        break missingId;
      }

      id = R.id.toastThirdAction;
      Button toastThirdAction = ViewBindings.findChildViewById(rootView, id);
      if (toastThirdAction == null) {
        break missingId;
      }

      id = R.id.toastTime;
      TextView toastTime = ViewBindings.findChildViewById(rootView, id);
      if (toastTime == null) {
        break missingId;
      }

      id = R.id.toastTitle;
      TextView toastTitle = ViewBindings.findChildViewById(rootView, id);
      if (toastTitle == null) {
        break missingId;
      }

      // The root is cast only once every child is found, so a missing child is reported ahead of
      // any ClassCastException from the root type.
      return new ToastBinding((ConstraintLayout) rootView, firstToastArrow, toastBackground,
          toastFirstAction, toastIcon, toastSecondAction, toastText, toastThirdAction, toastTime,
          toastTitle);
    }
    // The message ends with the full resource name, for example
    // "com.norletor.smartnotificationui:id/toastThirdAction" when the third action button is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
