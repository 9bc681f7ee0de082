/*
 * Shows the gallery items passed in the launching intent in a RecyclerView, either as a
 * single-column list or as a staggered grid, and opens a full-screen swipeable viewer when an item
 * is tapped or when a display index is given. Styling, title, back button and the starting layout
 * come from intent extras, each read lazily on first use. The viewer and the list stay in step
 * through two shared positions. When the viewer's image changes, onImageChange records the new
 * index and scrolls the list to it, and the scroll listener then points the viewer's close
 * transition at that item's on-screen image once its view holder exists. launchViewer must have
 * run before updateViewerDestinationImageView reaches the lateinit viewer.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.LayoutAnimationController
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import coil.Coil
import coil.request.ImageRequest
import com.fendator.capacitor.R
import com.fendator.capacitor.databinding.ActivityImageGalleryBinding
import com.fendator.capacitor.plugin.Tracking.FendatorTracking
import com.fendator.capacitor.util.activity.getDrawableIdentifier
import com.fendator.capacitor.util.activity.runOnUiThreadWithDelay
import com.fendator.capacitor.util.recyclerview.onItemClick
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.loader.ImageLoader
import com.stfalcon.imageviewer.viewer.viewholder.ViewHolderLoader

internal class ImageGalleryActivity : AppCompatActivity() {
    // ==== Members ====
    private lateinit var binding: ActivityImageGalleryBinding

    // recyclerview
    private lateinit var viewAdapter: ImageGalleryAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * Position whose image was last handed to the viewer as its transition target. Equality with
     * transitionDestinationPosition means nothing is pending for onScrolled.
     */
    private var recyclerViewScrollPosition = 0
    /**
     * Index of the item the viewer is currently showing, whose gallery image should receive the
     * close transition.
     */
    private var transitionDestinationPosition = 0
    private lateinit var viewer: StfalconImageViewer<GalleryItem>
    /**
     * Stops launchViewer from opening a second viewer. The dismiss listener clears it.
     */
    private var viewerIsOpen = false

    // style
    private val isPhone: Boolean by lazy {
        // Resource boolean. When true, the "auto" layout picks the list, and configuration changes
        // are ignored.
        resources.getBoolean(R.bool.portrait_only)
    }
    private val gridIconResId: Int by lazy {
        getDrawableIdentifier("grid_48")
    }
    private val listIconResId: Int by lazy {
        getDrawableIdentifier("list_48")
    }
    private val galleryLayout: String by lazy {
        intent.getStringExtra("galleryLayout") ?: "auto"
    }
    private val shouldShowGrid: Boolean by lazy {
        // "grid" forces the grid, and "auto" gives the grid only when isPhone is false. Any other
        // value, e.g. "list", gives the list, and a missing extra counts as "auto".
        galleryLayout == "grid" || (galleryLayout == "auto" && !isPhone)
    }
    private val recyclerViewAnimation: LayoutAnimationController by lazy {
        AnimationUtils.loadLayoutAnimation(
            this, R.anim.recyclerview_layout_animation
        )
    }
    private val backgroundColor: String by lazy {
        // Parsed with Color.parseColor in onCreate, so a string it cannot parse throws there.
        intent.getStringExtra("backgroundColor") ?: "#FF0000"
    }
    private val textColor: Int by lazy {
        // Used only as the tint colour for the layout menu icon.
        intent.getIntExtra("textColor", Color.TRANSPARENT)
    }

    // ==== Lifecycle ====
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityImageGalleryBinding.inflate(layoutInflater)
        val colorDrawable = ColorDrawable(Color.parseColor(backgroundColor))
        supportActionBar?.setBackgroundDrawable(colorDrawable)
        // Lets content draw behind the status bar. The inset listener below adds the top padding
        // back.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        setContentView(binding.root)

        // activity arguments
        this.title = intent.getStringExtra("title")
            ?: resources.getString(R.string.gallery_title_default)
        val showBackButton = intent.getBooleanExtra("showBackButton", true)
        supportActionBar?.setDisplayHomeAsUpEnabled(showBackButton)
        supportActionBar?.setDisplayShowHomeEnabled(showBackButton)

        // pad the top by the system window inset
        val frameLayout = binding.frameLayout
        // Returns the insets unconsumed after padding the top by the system window inset.
        frameLayout.setOnApplyWindowInsetsListener { _, insets ->
            frameLayout.setPadding(0, insets.systemWindowInsetTop, 0, 0)
            insets
        }

        // recyclerview
        val galleryItems: Array<GalleryItem> =
            (intent.getParcelableArrayExtra("galleryItems")
                ?: throw RuntimeException("`galleryItems` not provided")).map {
                // A missing extra throws above, and any element that is not a GalleryItem fails
                // this cast.
                it as GalleryItem
            }.toTypedArray()

        // The default of -1 means no viewer opens on start.
        val displayIndex = intent.getIntExtra("displayIndex", -1)

        viewManager = if (shouldShowGrid) {
            getStaggeredLayoutManagerForOrientation(resources.configuration.orientation)
        } else {
            getLinearLayoutManager()
        }

        viewAdapter = ImageGalleryAdapter(galleryItems).apply {
            setHasStableIds(true)
        }

        binding.recyclerview.apply {
            layoutManager = viewManager
            adapter = viewAdapter
            setHasFixedSize(false)
            // Passing the tapped view makes the viewer animate out of that item's image.
            onItemClick { _, position, v ->
                launchViewer(galleryItems = galleryItems, position = position, view = v)
            }

            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Skips the work while the viewer's target is already the last image handed to
                    // it.
                    if (recyclerViewScrollPosition == transitionDestinationPosition) {
                        return
                    }

                    updateViewerDestinationImageView()
                }
            })
        }

        // launchViewer is called here without a view, so the viewer starts with no transition
        // image. The two delayed steps scroll the list to displayIndex and try to hand it that
        // item's image.
        if (displayIndex > -1) {
            // launch the viewer, then sync the gallery position after short delays
            launchViewer(galleryItems = galleryItems, position = displayIndex)
            runOnUiThreadWithDelay(100) {
                // change to a neighbouring position first, then to the display index
                val index = displayIndex + if (displayIndex >= galleryItems.size - 1) -1 else 1
                onImageChange(index)
                runOnUiThreadWithDelay(100) {
                    onImageChange(displayIndex)
                }
            }
        }
    }

    // black status bar on older devices or when a display cutout is present
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // rootWindowInsets is read after the view is attached to the window.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || window.decorView.rootWindowInsets.displayCutout != null) {
            window.statusBarColor = Color.BLACK
        }
    }

    // back button
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    // menus
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val allowGalleryLayoutChange =
            intent.getBooleanExtra("allowGalleryLayoutChange", true)
        if (allowGalleryLayoutChange) {
            menuInflater.inflate(R.menu.menu_gallery, menu)
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val layoutActionItem = menu.findItem(R.id.action_grid)
        // The icon shows the layout a tap would switch to, so the list icon appears while the grid
        // is chosen.
        layoutActionItem?.setIcon(if (shouldShowGrid) listIconResId else gridIconResId)
        // findItem returns null when the menu was not inflated, so both calls are skipped.
        layoutActionItem?.let { setMenuItemTint(it) }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_grid -> {
                // Heights are reset before every layout swap, both here and in
                // onConfigurationChanged.
                viewAdapter.resetImageHeights()
                binding.recyclerview.layoutAnimation = recyclerViewAnimation
                // The toggle follows the manager currently installed, not the initial
                // shouldShowGrid choice.
                if (binding.recyclerview.layoutManager is StaggeredGridLayoutManager) {
                    binding.recyclerview.layoutManager = getLinearLayoutManager()
                    item.setIcon(gridIconResId)
                    FendatorTracking.gallerySwitchedToListView()
                } else {
                    binding.recyclerview.layoutManager = getStaggeredLayoutManagerForOrientation(
                        resources.configuration.orientation
                    )
                    item.setIcon(listIconResId)
                    FendatorTracking.gallerySwitchedToGridView()
                }
                setMenuItemTint(item)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setMenuItemTint(item: MenuItem) {
        // SRC_ATOP paints textColor over the icon's own pixels, so its shape is kept and only its
        // colour changes.
        item.icon.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
            textColor,
            BlendModeCompat.SRC_ATOP
        )
    }

    // handle layout change for tablets
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // When isPhone is true, rotation changes nothing.
        if (isPhone) {
            return
        }
        viewAdapter.resetImageHeights()
        // StaggeredGridLayoutManager is not a LinearLayoutManager, so this returns only in list
        // mode. The grid is rebuilt with the column count for the new orientation.
        if (binding.recyclerview.layoutManager is LinearLayoutManager) return

        binding.recyclerview.layoutAnimation = recyclerViewAnimation
        binding.recyclerview.layoutManager = getStaggeredLayoutManagerForOrientation(
            newConfig.orientation
        )
    }

    // ==== Private ====
    private fun updateViewerDestinationImageView() {
        // A holder exists only while the item is laid out. If there is none,
        // recyclerViewScrollPosition stays unchanged, so the next onScrolled tries again.
        val holder =
            binding.recyclerview.findViewHolderForAdapterPosition(transitionDestinationPosition)
        if (holder !is ImageGalleryAdapter.ImageViewHolder) {
            return
        }

        recyclerViewScrollPosition = transitionDestinationPosition
        viewer.updateTransitionImage(holder.binding.ivBigImage)
    }

    private fun launchViewer(galleryItems: Array<GalleryItem>, position: Int, view: View? = null) {
        if (viewerIsOpen) {
            return
        }

        // Both positions are set equal so the scroll listener stays idle until the viewer changes
        // image.
        recyclerViewScrollPosition = position
        transitionDestinationPosition = position

        // Saves the requested orientation and lets the sensor rotate the screen while the viewer
        // is open. The dismiss listener restores the saved value.
        val currentScreenOrientation = requestedOrientation
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR

        val imageLoader = ImageLoader<GalleryItem> { imageView, galleryItem ->
            loadImage(imageView, galleryItem)
        }

        val viewHolderBuilder = ViewHolderLoader { imageView: ImageView ->
            GalleryViewHolder.buildViewHolder(imageView)
        }

        var builder = StfalconImageViewer.Builder(
            this,
            galleryItems,
            imageLoader,
            viewHolderBuilder
        ).withStartPosition(position).withImageChangeListener(::onImageChange).withDismissListener {
            viewerIsOpen = false
            requestedOrientation = currentScreenOrientation
        }.withImagesMargin(this, R.dimen.image_card_padding)
        if (view != null) {
            // when transitioning from RecyclerView, use big image as source
            builder = builder.withTransitionFrom(view.findViewById(R.id.ivBigImage))
        }
        // show() returns the viewer, which is kept for later updateTransitionImage calls.
        viewer = builder.show()

        viewerIsOpen = true
    }

    private fun getStaggeredLayoutManagerForOrientation(orientation: Int): StaggeredGridLayoutManager {
        // Portrait gives 2 columns, and every other orientation gives 3.
        val orientationColumnCount = if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            2
        } else {
            3
        }
        return StaggeredGridLayoutManager(orientationColumnCount, StaggeredGridLayoutManager.VERTICAL)
    }

    private fun getLinearLayoutManager(): LinearLayoutManager {
        return LinearLayoutManager(this, RecyclerView.VERTICAL, false)
    }

    private fun loadImage(v: ImageView, item: GalleryItem) {
        val photoUrl = item.photoUrl
        val context = v.context
        val imageLoader = Coil.imageLoader(context)
        // Coil loads the image asynchronously into the view and crossfades it in when it arrives.
        val request = ImageRequest.Builder(context).data(photoUrl).target(v).apply {
            crossfade(true)
        }.build()
        imageLoader.enqueue(request)
    }

    // This function is called on initial scroll as well, unlike ImageChangeListener
    private fun onImageChange(newPosition: Int) {
        // The handoff is tried at once, then the list scrolls so a holder for an off-screen item
        // gets laid out and onScrolled can finish the handoff.
        transitionDestinationPosition = newPosition
        updateViewerDestinationImageView()
        binding.recyclerview.scrollToPosition(transitionDestinationPosition)
    }
}
