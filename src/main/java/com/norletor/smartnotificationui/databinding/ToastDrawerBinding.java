/*
 * Binds the toast_drawer layout, a LinearLayout root holding one RecyclerView for the list of
 * toasts. inflate expands the layout and passes the root to bind. bind finds the list by id and
 * throws, naming the id, if the list is absent.
 */
package com.norletor.smartnotificationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.smartnotificationui.R;

public final class ToastDrawerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Only located here; no adapter or layout manager is set, so the caller must supply both before
   * the list shows anything.
   */
  @NonNull
  public final RecyclerView toastList;

  private ToastDrawerBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView toastList) {
    this.rootView = rootView;
    this.toastList = toastList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToastDrawerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToastDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes the inflater return the drawer root that bind needs. attachToParent
    // true then adds it by hand, which requires a non-null parent.
    View root = inflater.inflate(R.layout.toast_drawer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToastDrawerBinding bind(@NonNull View rootView) {
    int id;
    // A labeled block guards the single lookup. On a miss it leaves id set to the list's id for
    // the error below.
    missingId: {
      id = R.id.toastList;
      RecyclerView toastList = ViewBindings.findChildViewById(rootView, id);
      if (toastList == null) {
        break missingId;
      }

      return new ToastDrawerBinding((LinearLayout) rootView, toastList);
    }
    // For a missing list the message reads "Missing required view with ID:
    // com.norletor.smartnotificationui:id/toastList".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
