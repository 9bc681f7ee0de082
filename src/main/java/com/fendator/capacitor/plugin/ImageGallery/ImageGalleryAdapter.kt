package com.fendator.capacitor.plugin.ImageGallery

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import coil.load
import coil.request.ImageRequest
import coil.request.ImageResult

import com.fendator.capacitor.R
import com.fendator.capacitor.databinding.ImageCardBinding

import kotlin.math.roundToInt

class ImageGalleryAdapter(
  val galleryItems: Array<GalleryItem>,
) :
  RecyclerView.Adapter<ImageGalleryAdapter.ImageViewHolder>() {

  private var cardWidth: Double = 0.0
  private var widthIsBeingCalculated: Boolean = false
  /**
   * -1 marks a height not yet cached; only positive values are reused.
   */
  private var cachedImageHeights = IntArray(galleryItems.size) { -1 }

  override fun onCreateViewHolder(
    parent: ViewGroup,
    viewType: Int,
  ): ImageViewHolder {
    val view = LayoutInflater.from(parent.context)
      .inflate(R.layout.image_card, parent, false)
    return ImageViewHolder(view)
  }

  override fun onBindViewHolder(
    holder: ImageViewHolder,
    position: Int,
  ) {
    val item = galleryItems[position]
    val cachedHeight = cachedImageHeights[position]

    if (item.height > 0 && item.width > 0) {
      // If width and height properties have been provided, set the image height according
      // to the container width.
      if (cardWidth > 0) {
        // If the width of the image card is already known, we can calculate the height.
        holder.binding.ivBigImage.layoutParams.height = (item.height * (cardWidth / item.width)).roundToInt()
        holder.binding.ivBigImage.requestLayout()
      }
      else if (!widthIsBeingCalculated) {
        // We need to wait for the view to be added and laid out before we can calculate the
        // width and set the height. We only want to do that once.
        widthIsBeingCalculated = true
        holder.itemView.post {
          // A width of 0 leaves cardWidth at 0, so the next binding measures again.
          cardWidth = holder.binding.ivBigImage.width.toDouble()
          widthIsBeingCalculated = false

          // The height may be calculated differently now.
          this.notifyDataSetChanged()
        }
      }
    }
    else if (cachedHeight > 0) {
      holder.binding.ivBigImage.layoutParams.height = cachedHeight
      holder.binding.ivBigImage.requestLayout()
    }
    else {
      // A recycled holder may still carry another item's fixed height.
      holder.binding.ivBigImage.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
      // Cache the height once the view has been laid out.
      holder.itemView.post {
        // The position is captured at bind time; if the holder is rebound before the post runs,
        // the height read may belong to another item.
        cachedImageHeights[position] = holder.binding.ivBigImage.layoutParams.height
      }
    }

    holder.binding.ivPlayButton.visibility = View.GONE
    holder.binding.progressBar.visibility = View.VISIBLE
    holder.binding.tvErrorLoading.visibility = View.GONE
    holder.binding.ivBigImage.load(item.photoUrl) {
      crossfade(true)
      error(ColorDrawable(Color.DKGRAY))
      listener(object : ImageRequest.Listener
      {
        override fun onError(request: ImageRequest, throwable: Throwable) {
          holder.binding.progressBar.visibility = View.INVISIBLE
          holder.binding.tvErrorLoading.visibility = View.VISIBLE
        }

        override fun onSuccess(request: ImageRequest, metadata: ImageResult.Metadata) {
          holder.binding.progressBar.visibility = View.INVISIBLE
          holder.binding.tvErrorLoading.visibility = View.GONE

          // Reads the captured position, which may no longer match what the holder shows when a
          // load finishes late.
          if (galleryItems[position].isVideo) {
            holder.binding.ivPlayButton.visibility = View.VISIBLE
          }
        }
      })
    }
  }

  override fun getItemId(position: Int): Long {
    // identifiers have to be unique within the scope of the adapter
    // position is passed to the hashCode to make sure that the id is unique for the adapter (for duplicate urls)
    return (galleryItems[position].url + position).hashCode().toLong()
  }

  /**
   * Clears the measured width and all cached heights, so every row is measured again on the next
   * bind.
   */
  fun resetImageHeights() {
    cardWidth = 0.0
    cachedImageHeights = IntArray(galleryItems.size) { -1 }
    this.notifyDataSetChanged()
  }

  override fun getItemCount(): Int {
    return galleryItems.size
  }

  class ImageViewHolder(
    itemView: View
  ) : RecyclerView.ViewHolder(itemView) {
    val binding = ImageCardBinding.bind(itemView)

    init {
      binding.progressBar.visibility = View.VISIBLE
      binding.tvErrorLoading.visibility = View.GONE
      binding.ivPlayButton.visibility = View.GONE
    }
  }
}
