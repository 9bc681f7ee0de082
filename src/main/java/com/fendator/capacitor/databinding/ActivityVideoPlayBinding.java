/*
 * Binds the activity_video_play layout, a LinearLayout root with a VideoView child, and exposes
 * that VideoView as vdVw. The inflate overloads create the view detached, attach it to the given
 * parent if asked, then call bind, which is the only place the binding is constructed.
 */
package com.fendator.capacitor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendator.capacitor.R;

public final class ActivityVideoPlayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final VideoView vdVw;

  private ActivityVideoPlayBinding(@NonNull LinearLayout rootView, @NonNull VideoView vdVw) {
    this.rootView = rootView;
    this.vdVw = vdVw;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoPlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoPlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_video_play, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoPlayBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // If no child has this id, the break leaves id set so the code after the block can report
      // the missing view by resource name. A root that is not a LinearLayout fails at the cast
      // instead.
      id = R.id.vdVw;
      VideoView vdVw = ViewBindings.findChildViewById(rootView, id);
      if (vdVw == null) {
        break missingId;
      }

      return new ActivityVideoPlayBinding((LinearLayout) rootView, vdVw);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
