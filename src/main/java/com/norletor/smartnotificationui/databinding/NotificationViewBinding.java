/*
 * Binds the notification_view layout used for a single notification under a ConstraintLayout root.
 * It holds an icon, a title and message text, a fold/unfold image, a button container, and
 * primary, secondary and third buttons. inflate expands the layout and delegates to bind, which
 * requires all eight children and throws, naming the first one it cannot find. The buttons are
 * stored as separate fields found from the root, so callers set their text and listeners directly,
 * without going through the container.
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

public final class NotificationViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView foldUnfoldButton;

  /**
   * The button container is found by its own id. The three button fields are looked up from the
   * root, not from this container, so bind does not check that they sit inside it.
   */
  @NonNull
  public final ConstraintLayout notificationButtons;

  @NonNull
  public final ImageView notificationIcon;

  @NonNull
  public final TextView notificationMessage;

  @NonNull
  public final TextView notificationTitle;

  @NonNull
  public final Button primaryButton;

  @NonNull
  public final Button secondaryButton;

  @NonNull
  public final Button thirdButton;

  private NotificationViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView foldUnfoldButton, @NonNull ConstraintLayout notificationButtons,
      @NonNull ImageView notificationIcon, @NonNull TextView notificationMessage,
      @NonNull TextView notificationTitle, @NonNull Button primaryButton,
      @NonNull Button secondaryButton, @NonNull Button thirdButton) {
    this.rootView = rootView;
    this.foldUnfoldButton = foldUnfoldButton;
    this.notificationButtons = notificationButtons;
    this.notificationIcon = notificationIcon;
    this.notificationMessage = notificationMessage;
    this.notificationTitle = notificationTitle;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.thirdButton = thirdButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater returns the notification's own root because attachToRoot is false, and bind
    // depends on that. With attachToParent true, the parent must be non-null for the addView call.
    View root = inflater.inflate(R.layout.notification_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationViewBinding bind(@NonNull View rootView) {
    int id;
    // Checks follow field order from foldUnfoldButton to thirdButton, and id always holds the id
    // being checked. For example, a layout without thirdButton passes seven checks and then
    // reports thirdButton.
    missingId: {
      id = R.id.foldUnfoldButton;
      ImageView foldUnfoldButton = ViewBindings.findChildViewById(rootView, id);
      if (foldUnfoldButton == null) {
        break missingId;
      }

      id = R.id.notificationButtons;
      ConstraintLayout notificationButtons = ViewBindings.findChildViewById(rootView, id);
      if (notificationButtons == null) {
        break missingId;
      }

      id = R.id.notificationIcon;
      ImageView notificationIcon = ViewBindings.findChildViewById(rootView, id);
      if (notificationIcon == null) {
        break missingId;
      }

      id = R.id.notificationMessage;
      TextView notificationMessage = ViewBindings.findChildViewById(rootView, id);
      if (notificationMessage == null) {
        break missingId;
      }

      id = R.id.notificationTitle;
      TextView notificationTitle = ViewBindings.findChildViewById(rootView, id);
      if (notificationTitle == null) {
        break missingId;
      }

      id = R.id.primaryButton;
      Button primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.secondaryButton;
      Button secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = R.id.thirdButton;
      Button thirdButton = ViewBindings.findChildViewById(rootView, id);
      if (thirdButton == null) {
        break missingId;
      }

      // The root cast happens last, so any missing child is reported before a non-ConstraintLayout
      // root would fail.
      return new NotificationViewBinding((ConstraintLayout) rootView, foldUnfoldButton,
          notificationButtons, notificationIcon, notificationMessage, notificationTitle,
          primaryButton, secondaryButton, thirdButton);
    }
    // The exception carries the full resource name, such as
    // "com.norletor.smartnotificationui:id/secondaryButton", which matches the label of the id
    // that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
