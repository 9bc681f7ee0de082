/*
 * Hosts the bridge's shared WebView inside a fresh CoordinatorLayout for one modal level. On every
 * resume it repoints the bridge's context at itself. Back presses are honored only when the
 * topmost modal is dismissable, with will/did events sent around the default handling.
 */
package com.fendator.capacitor.plugin.NativeModal

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.fendator.capacitor.R

class ModalActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Status bar and orientation are set before super.onCreate.
        setupDecorView()
        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        super.onCreate(savedInstanceState)

        val layout = CoordinatorLayout(this)
        layout.id = R.id.modal_activity_layout
        val bridgeWebView = FendatorNativeModal.getWebView()
        (bridgeWebView.parent as? ViewGroup)?.removeView(bridgeWebView)
        layout.addView(bridgeWebView)

        setContentView(layout)
    }

    // Light status bar; in fullscreen mode the layout also extends behind the status bar.
    private fun setupDecorView(fullscreen: Boolean = false) {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return

        window.decorView.let { decorView ->
            decorView.systemUiVisibility = decorView.systemUiVisibility.let { flags ->
                flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.let {
                    // Without fullscreen the result is the old flags plus the light status bar
                    // flag; with it, the stable and fullscreen layout flags are added too.
                    if (fullscreen) flags or it or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN else it
                }
            }
            window.statusBarColor = if (fullscreen) Color.TRANSPARENT else Color.WHITE
        }
    }

    override fun onResume() {
        // Runs on each resume, so returning from a nested modal repoints the context here.
        FendatorNativeModal.setBridgeContext(this)
        super.onResume()
    }

    override fun onBackPressed() {
        // A non-dismissable modal swallows the back press entirely.
        if (!FendatorNativeModal.canDismissModal()) return

        FendatorNativeModal.willExecuteOnBackPressed()
        // Finishes this activity; didExecuteOnBackPressed then moves the WebView back after its
        // delays.
        super.onBackPressed()
        FendatorNativeModal.didExecuteOnBackPressed()
    }
}
