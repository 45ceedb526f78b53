/*
 * Binds the notification_panel layout, which has eight required children under a ConstraintLayout
 * root. The children are a button group, clear, screen-record, badge, tips and title containers, a
 * separator, and the RecyclerView for the notification list. inflate expands the layout and passes
 * the root to bind. bind looks up each child in field order and throws on the first missing one,
 * so a returned instance never holds a null view. The binding only finds the views; setting up the
 * list and wiring the clicks is left to the caller.
 */
package com.norletor.smartnotificationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.smartnotificationui.R;

public final class NotificationPanelBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout buttons;

  @NonNull
  public final LinearLayout clear;

  /**
   * Only located by id here; no adapter or layout manager is attached, so the list shows nothing
   * until a caller supplies them.
   */
  @NonNull
  public final RecyclerView notificationsListView;

  @NonNull
  public final LinearLayout screenRecord;

  /**
   * Typed as a plain View, so any view class with the separator id passes the lookup.
   */
  @NonNull
  public final View separator;

  @NonNull
  public final LinearLayout successBadge;

  @NonNull
  public final LinearLayout tips;

  @NonNull
  public final LinearLayout title;

  private NotificationPanelBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout buttons, @NonNull LinearLayout clear,
      @NonNull RecyclerView notificationsListView, @NonNull LinearLayout screenRecord,
      @NonNull View separator, @NonNull LinearLayout successBadge, @NonNull LinearLayout tips,
      @NonNull LinearLayout title) {
    this.rootView = rootView;
    this.buttons = buttons;
    this.clear = clear;
    this.notificationsListView = notificationsListView;
    this.screenRecord = screenRecord;
    this.separator = separator;
    this.successBadge = successBadge;
    this.tips = tips;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationPanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching makes the call return the panel's own root, which bind requires.
    // The manual addView below needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.notification_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationPanelBinding bind(@NonNull View rootView) {
    int id;
    // Eight lookups run in field order: buttons, clear, notifications_list_view, screen_record,
    // separator, success_badge, tips, title. The first miss ends the block, so if success_badge
    // and tips are both absent, the message names success_badge and tips is never checked.
    missingId: {
      id = R.id.buttons;
      ConstraintLayout buttons = ViewBindings.findChildViewById(rootView, id);
      if (buttons == null) {
        break missingId;
      }

      id = R.id.clear;
      LinearLayout clear = ViewBindings.findChildViewById(rootView, id);
      if (clear == null) {
        break missingId;
      }

      id = R.id.notifications_list_view;
      RecyclerView notificationsListView = ViewBindings.findChildViewById(rootView, id);
      if (notificationsListView == null) {
        break missingId;
      }

      id = R.id.screen_record;
      LinearLayout screenRecord = ViewBindings.findChildViewById(rootView, id);
      if (screenRecord == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.success_badge;
      LinearLayout successBadge = ViewBindings.findChildViewById(rootView, id);
      if (successBadge == null) {
        break missingId;
      }

      id = R.id.tips;
      LinearLayout tips = ViewBindings.findChildViewById(rootView, id);
      if (tips == null) {
        break missingId;
      }

      id = R.id.title;
      LinearLayout title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast only after all eight children are found. A missing child is therefore
      // reported before a wrong root type would raise ClassCastException.
      return new NotificationPanelBinding((ConstraintLayout) rootView, buttons, clear,
          notificationsListView, screenRecord, separator, successBadge, tips, title);
    }
    // For a missing list the message reads "Missing required view with ID:
    // com.norletor.smartnotificationui:id/notifications_list_view".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
