/*
 * Exposes two Capacitor plugin methods that show or preload a list of images sent from the web
 * layer as an "images" array. openGallery turns that array into GalleryItem objects and then works
 * on the main thread. There it installs a global Coil image loader, appends a secure-media token
 * to matching URLs, and either starts ImageGalleryActivity with intent extras or shows a
 * StfalconImageViewer with an ImageOverlayView. The overlay and viewer are kept in fields so the
 * overlay's back and download buttons can reach the open viewer. load() must run before any
 * download, because the write-permission executor it creates is used in saveCurrentImageToDevice.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.widget.ImageView
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.ImageGallery.download.ImageDownloader
import com.fendator.capacitor.plugin.ImageGallery.securemedia.CapacitorSecureMediaConfig
import com.fendator.capacitor.plugin.ImageGallery.securemedia.SMTokenExpiredInterceptor
import com.fendator.capacitor.plugin.ImageGallery.securemedia.SecureMediaTokenRepository
import com.fendator.capacitor.plugin.Utils.FendatorUtils
import com.fendator.capacitor.util.activity.WritePermissionJobExecutor
import com.fendator.capacitor.util.activity.toast
import com.fendator.capacitor.util.bitmap.saveImage
import com.fendator.capacitor.util.cookies.CookieProvider
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.listeners.OnDismissListener
import com.stfalcon.imageviewer.viewer.viewholder.ViewHolderLoader
import coil.Coil
import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.request.CachePolicy
import coil.request.ImageRequest
import okhttp3.OkHttpClient
import org.json.JSONObject

@CapacitorPlugin(name = "FendatorImageGallery")
class FendatorImageGallery : Plugin() {

    /**
     * Lateinit and assigned only in load(), so saving an image before load() has run would throw.
     */
    private lateinit var writePermissionJobExecutor: WritePermissionJobExecutor
    /**
     * Replaced each time the overlay viewer is opened; read to update the title on page changes
     * and to report when a download has finished.
     */
    private var overlayView: ImageOverlayView? = null
    /**
     * Holds the viewer that is currently shown; the back button closes it and the download path
     * reads its current position.
     */
    var imageViewer: StfalconImageViewer<GalleryItem>? = null

    override fun load() {
        super.load()
        writePermissionJobExecutor = WritePermissionJobExecutor(activity)
    }

    @PluginMethod
    fun openGallery(call: PluginCall) {
        val galleryItems = getGalleryItemsFromCall(call)

        // An empty image list is rejected before any UI work.
        if (galleryItems.isEmpty()) return call.reject("No images to show")

        // A missing index becomes -1 and one past the end the last one; the overlay viewer
        // clamps -1 to 0, while the gallery activity receives it as is.
        val displayIndex = minOf(call.getInt("displayIndex") ?: -1, galleryItems.size - 1)
        val showGalleryView = call.getBoolean("showGalleryView") ?: false
        val downloadEnabled = call.getBoolean("downloadEnabled") ?: false
        // An empty token skips the secure-media setup below, even when secure-media items are
        // present.
        val csrfToken = call.getString("csrfToken") ?: ""

        // The call is resolved inside this block, so the promise settles only after the activity
        // has started or the viewer has been shown.
        bridge.executeOnMainThread {
            // Installs a new global Coil loader on every open, so any later preloadImages call
            // uses it as well.
            registerCoilImageLoader()
            val secureMediaItems = galleryItems.filter { it.isSecureMediaUrl }
            if (csrfToken.isNotEmpty() && secureMediaItems.isNotEmpty()) {
                val smConfig = CapacitorSecureMediaConfig(bridge.config)
                val tokenCookie = CookieProvider.getSecureMediaToken(smConfig.backendUrl)
                SecureMediaTokenRepository.setup(smConfig, csrfToken, tokenCookie)
                // Avoid adding the token query param if it is already present
                secureMediaItems
                    .filterNot { it.url.contains("token=") }
                    .forEach { it.url = "${it.url}?token=$tokenCookie" }
            }
            if (showGalleryView) {
                // The title falls back to "Photos" when the call gives none.
                val title = call.getString("title", "Photos")
                val showBackButton = call.getBoolean("showBackButton") ?: true
                val allowGalleryLayoutChange = call.getBoolean("allowGalleryLayoutChange") ?: true
                val galleryLayout = call.getString("galleryLayout") ?: "auto"
                val backgroundColor = call.getString("backgroundColor") ?: "#0000FF"
                // A malformed colour string rejects the call; the background colour is checked
                // here too, since the gallery activity parses it again.
                val textColor = try {
                    Color.parseColor(backgroundColor)
                    Color.parseColor(call.getString("textColor") ?: "#FFFFFF")
                } catch (e: IllegalArgumentException) {
                    call.reject("Invalid colour: ${e.message}")
                    return@executeOnMainThread
                }
                Intent(activity, ImageGalleryActivity::class.java).apply {
                    putExtra("galleryItems", galleryItems)
                    putExtra("title", title)
                    putExtra("displayIndex", displayIndex)
                    putExtra("allowGalleryLayoutChange", allowGalleryLayoutChange)
                    putExtra("galleryLayout", galleryLayout)
                    putExtra("showBackButton", showBackButton)
                    putExtra("backgroundColor", backgroundColor)
                    // The background colour is passed on as a string, the text colour as parsed.
                    putExtra("textColor", textColor)
                }.also {
                    activity.startActivity(it, null)
                }
            } else {
                // The current orientation is stored so the dismiss listener below can restore it.
                // Sensor orientation lets the device rotate while images are viewed.
                val originalOrientation = activity.requestedOrientation
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                overlayView = ImageOverlayView(activity, showDownloadButton = downloadEnabled)
                overlayView?.let {
                    it.onBackPressed = { imageViewer?.close() }
                    // Downloads use the same item array that the viewer shows, so positions match.
                    it.onDownloadPressed = { saveCurrentImageToDevice(galleryItems) }
                }

                // Fall back to the first index if a negative index is provided
                val startIndex = maxOf(0, displayIndex)

                // The trailing lambda is the dismiss listener; it puts back the orientation saved
                // above.
                presentGalleryItems(
                    galleryItems,
                    startIndex,
                    ViewHolderLoader<GalleryItem> { imageView -> GalleryViewHolder.buildViewHolder(imageView) }
                ) { activity.requestedOrientation = originalOrientation }
            }
            // Reached only if no colour error returned early, so a call is never both rejected and
            // resolved.
            call.resolve()
        }
    }

    @PluginMethod
    fun preloadImages(call: PluginCall) {
        val galleryItems = getGalleryItemsFromCall(call)
        // An empty list has nothing to preload and resolves at once.
        if (galleryItems.isEmpty()) return call.resolve()
        // Preloading uses photoUrl, not the url that the secure-media step changes.
        val imageUrls = galleryItems.map { it.photoUrl }
        val loader = Coil.imageLoader(context)
        // Only the first three requests use the memory cache. With five images, indices 0 to 2 are
        // memory-cached and indices 3 and 4 are not.
        for (i in imageUrls.indices) {
            val request = ImageRequest.Builder(context)
                .data(imageUrls[i])
                .memoryCachePolicy(if (i < 3) CachePolicy.ENABLED else CachePolicy.DISABLED)
                .build()
            loader.enqueue(request)
        }
        // Requests are only enqueued, so the call resolves before any image has loaded.
        call.resolve()
    }

    /**
     * Builds one GalleryItem from each JSON object in the "images" array, in array order.
     */
    fun getGalleryItemsFromCall(call: PluginCall): Array<GalleryItem> {
        return call.getArray("images")
            .toList<JSONObject>()
            .map { GalleryItem(it) }
            .toTypedArray()
    }

    /**
     * startPosition must be a valid index into items, because it is used to index the array
     * directly before the viewer is built.
     */
    fun presentGalleryItems(
        items: Array<GalleryItem>,
        startPosition: Int,
        viewHolderLoader: ViewHolderLoader<GalleryItem>,
        dismissListener: OnDismissListener,
    ) {
        // The status bar is toggled on tap only on devices without a notch.
        val toggleStatusBarOnTap = !deviceHasNotch()
        overlayView?.setTitle(items[startPosition].title)
        // The image-loading lambda does nothing; images are loaded by the view holders that
        // viewHolderLoader creates.
        imageViewer = StfalconImageViewer.Builder(context, items, { _: ImageView, _: GalleryItem -> }, viewHolderLoader)
            .withStartPosition(startPosition)
            .withImagesMargin(context, R.dimen.image_card_padding)
            .withDismissListener(dismissListener)
            .withImageChangeListener { overlayView?.setTitle(items[it].title) }
            .withHiddenStatusBar(false)
            .withStatusBarVisibilityToggledOnTap(toggleStatusBarOnTap)
            .withOverlayView(overlayView)
            .show()
    }

    /**
     * On API 28 and above, a display cutout in the root window insets counts as a notch. Missing
     * insets or a missing window give false.
     */
    private fun deviceHasNotch(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val window = activity.window
            val cutout = window?.decorView?.rootWindowInsets?.displayCutout
            return cutout != null
        }
        // Below API 28, a status bar taller than 24 counts as a notch; an unknown height becomes
        // 0, which gives false.
        val statusBarHeight = FendatorUtils.statusBarHeight ?: 0
        return statusBarHeight > 24
    }

    private fun registerCoilImageLoader() {
        val loader = ImageLoader.Builder(context)
        val componentBuilder = ComponentRegistry.Builder()
        // Animated images are decoded with ImageDecoderDecoder on API 28 and above, and with
        // GifDecoder below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            componentBuilder.add(ImageDecoderDecoder(context))
        } else {
            componentBuilder.add(GifDecoder())
        }
        Coil.setImageLoader(
            loader
                .componentRegistry(componentBuilder.build())
                .okHttpClient {
                    // Every image request made by this loader passes through
                    // SMTokenExpiredInterceptor.
                    OkHttpClient.Builder()
                        .addInterceptor(SMTokenExpiredInterceptor())
                        .build()
                }
                .build()
        )
    }

    /**
     * Shows the failure message if no viewer is open. Otherwise it downloads the url at the
     * viewer's current position.
     */
    fun saveCurrentImageToDevice(items: Array<GalleryItem>) {
        val imageViewer = imageViewer ?: run {
            showMessageOnDownloadFinish(false)
            return
        }
        val currentImageUrl = items[imageViewer.currentPosition()].url
        ImageDownloader(activity).download(currentImageUrl) bitmap@{ bitmap ->
            if (bitmap == null) {
                showMessageOnDownloadFinish(false)
                return@bitmap
            }
            // The bitmap is saved only through the write-permission executor; a null URI from
            // saveImage is reported as a failure.
            writePermissionJobExecutor.perform {
                val uri = bitmap.saveImage(context)
                showMessageOnDownloadFinish(uri != null)
            }
        }
    }

    /**
     * Shows a success or failure toast, then tells the overlay, if one exists, that the download
     * has finished, whatever the result.
     */
    fun showMessageOnDownloadFinish(didSucceed: Boolean) {
        val messageSuccess = activity.resources.getString(R.string.imageDownloadSuccess)
        val messageFailure = activity.resources.getString(R.string.imageDownloadFailure)
        bridge.activity.toast(if (didSucceed) messageSuccess else messageFailure)
        overlayView?.notifyDownloadFinished()
    }

}
