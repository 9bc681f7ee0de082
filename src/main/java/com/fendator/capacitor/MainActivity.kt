/*
 * Hosts the Capacitor bridge web view and registers the app's plugins once the base activity is
 * created. Each start installs the custom chrome client once and enables third-party cookies for
 * the bridge's web view. It also schedules a one-shot status bar measurement, then passes the
 * extractor started in App to a new migrator. The measurement publishes the bar height in dp and
 * the density scale into FendatorUtils, restyles the status bar and pads the root view by the
 * bottom inset. Cookies are flushed on pause, and new intents are forwarded to FendatorParse.
 */
package com.fendator.capacitor

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.CookieManager
import androidx.core.view.ViewCompat
import com.getcapacitor.BridgeActivity
import com.fendator.capacitor.app.App
import com.fendator.capacitor.app.AppWebChromeClient
import com.fendator.capacitor.app.migration.SessionExtractor
import com.fendator.capacitor.app.migration.FendatorSessionMigrator
import com.fendator.capacitor.plugin.ContactPicker.FendatorContactPicker
import com.fendator.capacitor.plugin.DeepLink.FendatorDeepLink
import com.fendator.capacitor.plugin.ImageGallery.FendatorImageGallery
import com.fendator.capacitor.plugin.NativeModal.FendatorNativeModal
import com.fendator.capacitor.plugin.Parse.FendatorParse
import com.fendator.capacitor.plugin.Passcode.FendatorPasscode
import com.fendator.capacitor.plugin.PdfViewer.FendatorPdfViewer
import com.fendator.capacitor.plugin.Tabs.FendatorTabs
import com.fendator.capacitor.plugin.Tracking.FendatorTracking
import com.fendator.capacitor.plugin.Utils.FendatorUtils
import com.fendator.capacitor.plugin.Video.FendatorVideo
import kotlin.math.roundToInt

/**
 * Main activity hosting the Capacitor bridge and registering the Fendator plugins.
 */
class MainActivity : BridgeActivity() {
    /**
     * onStart runs every time the activity returns to the foreground, so this flag keeps the
     * chrome client from being replaced more than once per activity instance.
     */
    private var didSetWebChromeClient = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        // The orientation request is made before super.onCreate, so the bridge and its web view
        // are created under the portrait lock when the resource flag is set.
        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        super.onCreate(savedInstanceState)

        // Register all plugins
        registerPlugin(FendatorNativeModal::class.java)
        registerPlugin(FendatorTabs::class.java)
        registerPlugin(FendatorPasscode::class.java)
        registerPlugin(FendatorParse::class.java)
        registerPlugin(FendatorUtils::class.java)
        registerPlugin(FendatorContactPicker::class.java)
        registerPlugin(FendatorVideo::class.java)
        registerPlugin(FendatorImageGallery::class.java)
        registerPlugin(FendatorTracking::class.java)
        registerPlugin(FendatorDeepLink::class.java)
        registerPlugin(FendatorPdfViewer::class.java)
    }

    public override fun onStart() {
        super.onStart()

        // Called on every start; after the first call the flag makes it a no-op.
        setCustomWebChromeClient()
        // Third-party cookie acceptance is set per web view, unlike the process-wide cookie
        // settings made in App.
        CookieManager.getInstance().setAcceptThirdPartyCookies(bridge.webView, true)

        // Measure the status bar height once the layout is ready
        calculateStatusBarHeight()

        // Trigger session migration if needed
        val app = application as? App ?: return
        // Migration is skipped when the application is not App or App holds no extractor;
        // otherwise a new migrator is built on each start and given the extractor started in
        // App.onCreate.
        val sessionExtractor = app.sessionExtractor ?: return
        FendatorSessionMigrator(bridge.webView, bridge).migrateIfNeeded(sessionExtractor)
    }

    override fun onResume() {
        // The modal plugin receives this activity before the base class runs its own resume
        // handling.
        FendatorNativeModal.setBridgeContext(this)
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Writes in-memory cookies to persistent storage, so they survive the process being killed
        // while the activity is paused.
        CookieManager.getInstance().flush()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The Parse plugin sees the intent after the base class has handled it.
        FendatorParse.actOnNewIntent(intent)
    }

    private fun setCustomWebChromeClient() {
        if (didSetWebChromeClient) return

        bridge.webView.webChromeClient = AppWebChromeClient(bridge)
        didSetWebChromeClient = true
    }

    private fun calculateStatusBarHeight() {
        val content = window.decorView

        // The listener removes itself on its first call, so each registration measures once.
        // Because onStart calls this again, every start measures again.
        content.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    content.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    val frame = Rect()
                    content.getWindowVisibleDisplayFrame(frame)
                    // The top edge of the visible frame, in pixels, is taken as the status bar
                    // height.
                    val statusBarHeightPixels = frame.top
                    // Scale is densityDpi / 160. For example, at 420 dpi the scale is 2.625, and a
                    // frame top of 63 px gives 24 dp.
                    val densityScale = resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT
                    val statusBarHeightDeviceIndependentPixels = statusBarHeightPixels / densityScale

                    // When the measured height is zero, the shared fields keep their previous
                    // values and the bar is not restyled.
                    if (statusBarHeightDeviceIndependentPixels > 0) {
                        FendatorUtils.statusBarHeight =
                            statusBarHeightDeviceIndependentPixels.roundToInt()
                        FendatorUtils.screenDensity = densityScale
                        setStatusBarTransparent()
                        addWindowInsetListener()
                    }
                }
            }
        )
    }

    /**
     * The flags are ORed into the current ones, so other visibility flags already set are kept
     * while content is laid out behind the status bar.
     */
    fun setLayoutFullscreen() {
        window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    private fun setStatusBarTransparent() {
        // The translucent flag must be cleared and system bar backgrounds enabled for
        // statusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#66000000")
    }

    private fun addWindowInsetListener() {
        // The first child of the content frame is the root of the layout that was set as content.
        val contentViewGroup = findViewById<ViewGroup>(android.R.id.content)
        val rootView = contentViewGroup.getChildAt(0)

        // The root view is padded only at the bottom, by the system window's bottom inset, and the
        // insets are returned unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, insets ->
            v.setPadding(0, 0, 0, insets.systemWindowInsetBottom)
            insets
        }
    }
}
