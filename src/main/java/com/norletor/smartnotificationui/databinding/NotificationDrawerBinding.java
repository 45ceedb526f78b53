/*
 * Binds the notification_drawer layout: a background image, a LinearLayout that holds the drawer's
 * content, and an overlay view, all under a RelativeLayout root. inflate expands the layout and
 * defers to bind, which looks up the three children in field order. bind stops at the first
 * missing child and throws an exception naming its resource id. The fields are final and assigned
 * only in the private constructor, so a returned instance always has every view present.
 */
package com.norletor.smartnotificationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.smartnotificationui.R;

public final class NotificationDrawerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView drawableBg;

  @NonNull
  public final LinearLayout drawerViewsContainer;

  /**
   * Declared as a plain View, so any view class carrying the overlay id satisfies the lookup.
   */
  @NonNull
  public final View overlay;

  private NotificationDrawerBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView drawableBg, @NonNull LinearLayout drawerViewsContainer,
      @NonNull View overlay) {
    this.rootView = rootView;
    this.drawableBg = drawableBg;
    this.drawerViewsContainer = drawerViewsContainer;
    this.overlay = overlay;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationDrawerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The returned value is the layout's root because attachToRoot is false. Attaching is done
    // separately, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.notification_drawer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationDrawerBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run drawableBg, drawerViewsContainer, overlay. If drawableBg and overlay are both
    // missing, only drawableBg is reported.
    missingId: {
      id = R.id.drawableBg;
      ImageView drawableBg = ViewBindings.findChildViewById(rootView, id);
      if (drawableBg == null) {
        break missingId;
      }

      id = R.id.drawerViewsContainer;
      LinearLayout drawerViewsContainer = ViewBindings.findChildViewById(rootView, id);
      if (drawerViewsContainer == null) {
        break missingId;
      }

      id = R.id.overlay;
      View overlay = ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }

      return new NotificationDrawerBinding((RelativeLayout) rootView, drawableBg,
          drawerViewsContainer, overlay);
    }
    // The exception uses the full resource name, for example
    // "com.norletor.smartnotificationui:id/overlay" when the overlay view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
