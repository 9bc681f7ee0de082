/*
 * Binds the image_card layout: a CardView root with a large image, a play-button image, a progress
 * bar and an error text. bind looks up the four children in a fixed order and stops at the first
 * missing one, so the exception names only that id even if later ones are also absent. The root is
 * stored twice, as rootView for getRoot and as the public card field. Both inflate overloads route
 * through bind.
 */
package com.fendator.capacitor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendator.capacitor.R;

public final class ImageCardBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final CardView card;

  @NonNull
  public final ImageView ivBigImage;

  @NonNull
  public final ImageView ivPlayButton;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvErrorLoading;

  private ImageCardBinding(@NonNull CardView rootView, @NonNull CardView card,
      @NonNull ImageView ivBigImage, @NonNull ImageView ivPlayButton,
      @NonNull ProgressBar progressBar, @NonNull TextView tvErrorLoading) {
    this.rootView = rootView;
    this.card = card;
    this.ivBigImage = ivBigImage;
    this.ivPlayButton = ivPlayButton;
    this.progressBar = progressBar;
    this.tvErrorLoading = tvErrorLoading;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImageCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by addView after inflation rather than passed to the inflater, so
    // parent may be null only when the flag is false.
    View root = inflater.inflate(R.layout.image_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageCardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before each lookup. When a lookup returns null, the break exits with id
    // naming that view; for example, a missing progressBar leaves id at R.id.progressBar for the
    // message below.
    missingId: {
      CardView card = (CardView) rootView;

      id = R.id.ivBigImage;
      ImageView ivBigImage = ViewBindings.findChildViewById(rootView, id);
      if (ivBigImage == null) {
        break missingId;
      }

      id = R.id.ivPlayButton;
      ImageView ivPlayButton = ViewBindings.findChildViewById(rootView, id);
      if (ivPlayButton == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tvErrorLoading;
      TextView tvErrorLoading = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorLoading == null) {
        break missingId;
      }

      return new ImageCardBinding((CardView) rootView, card, ivBigImage, ivPlayButton, progressBar,
          tvErrorLoading);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
