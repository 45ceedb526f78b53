/*
 * Wraps the ccb_button_view layout in a typed holder for its two images. inflate expands the
 * layout and passes the root to bind, which looks up the border and avatar images by id and builds
 * the instance through the private constructor. Both images must be present, because bind throws
 * on the first one it cannot find, so neither field is ever null. The root must be a
 * RelativeLayout, since bind casts it to that type.
 */
package com.norletor.smartnotificationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.smartnotificationui.R;

public final class CcbButtonViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView notificationBorder;

  @NonNull
  public final ImageView userAvatarImg;

  private CcbButtonViewBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView notificationBorder, @NonNull ImageView userAvatarImg) {
    this.rootView = rootView;
    this.notificationBorder = notificationBorder;
    this.userAvatarImg = userAvatarImg;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CcbButtonViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CcbButtonViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing attachToRoot false makes the inflater return the layout's own root instead of the
    // parent, and bind needs that root. The parent is still passed so its layout params apply.
    // Attaching happens by hand below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.ccb_button_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CcbButtonViewBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block exits on the first missing view while id still holds that view's id, so
    // the single error path below can name it.
    missingId: {
      id = R.id.notification_border;
      ImageView notificationBorder = ViewBindings.findChildViewById(rootView, id);
      if (notificationBorder == null) {
        break missingId;
      }

      id = R.id.user_avatar_img;
      ImageView userAvatarImg = ViewBindings.findChildViewById(rootView, id);
      if (userAvatarImg == null) {
        break missingId;
      }

      return new CcbButtonViewBinding((RelativeLayout) rootView, notificationBorder,
          userAvatarImg);
    }
    // getResourceName returns package:type/entry, so a missing avatar yields "Missing required
    // view with ID: com.norletor.smartnotificationui:id/user_avatar_img".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
