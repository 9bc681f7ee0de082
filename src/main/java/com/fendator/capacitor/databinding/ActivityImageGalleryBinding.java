/*
 * Binds the activity_image_gallery layout, a FrameLayout root holding a RecyclerView, to typed
 * fields. Both inflate overloads end in bind, which looks up the child by id and throws if it is
 * absent, so every instance holds non-null views. The root is also stored as frameLayout, because
 * the cast reuses the same object.
 */
package com.fendator.capacitor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendator.capacitor.R;

public final class ActivityImageGalleryBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final RecyclerView recyclerview;

  private ActivityImageGalleryBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout frameLayout, @NonNull RecyclerView recyclerview) {
    this.rootView = rootView;
    this.frameLayout = frameLayout;
    this.recyclerview = recyclerview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImageGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImageGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and added by hand afterwards, so parent may be null only
    // when attachToParent is false.
    View root = inflater.inflate(R.layout.activity_image_gallery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImageGalleryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out of this block with id still set to the missing view's id, which
    // the code below turns into a resource name for the exception.
    missingId: {
      FrameLayout frameLayout = (FrameLayout) rootView;

      id = R.id.recyclerview;
      RecyclerView recyclerview = ViewBindings.findChildViewById(rootView, id);
      if (recyclerview == null) {
        break missingId;
      }

      return new ActivityImageGalleryBinding((FrameLayout) rootView, frameLayout, recyclerview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
