/*
 * Binds the activity_main layout, whose root is a CoordinatorLayout, and exposes only that root
 * because it binds no child views. Both inflate overloads create the view unattached, add it to
 * the parent if asked, then wrap it through bind.
 */
package com.fendator.capacitor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.fendator.capacitor.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  private ActivityMainBinding(@NonNull CoordinatorLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // There are no children to look up, so the only check is on the root itself. A root of another
    // type fails at the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ActivityMainBinding((CoordinatorLayout) rootView);
  }
}
