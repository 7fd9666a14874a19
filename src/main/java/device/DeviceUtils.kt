package device

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Rect
import android.view.Window
import android.view.WindowManager
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

object DeviceUtils {
    private var screenOn: Job? = null

    @JvmStatic
    fun isLandscape(resources: Resources): Boolean =
        resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /** A screen whose shorter side is 600 dp or more. */
    @JvmStatic
    fun isTablet(resources: Resources): Boolean = resources.configuration.smallestScreenWidthDp >= 600

    /** The soft keyboard takes more than 100 dp off the bottom of the window. */
    @JvmStatic
    fun isKeyboardVisible(window: Window, context: Context): Boolean {
        val root = window.decorView
        val visible = Rect().also(root::getWindowVisibleDisplayFrame)
        return root.height - visible.bottom > 100 * context.resources.displayMetrics.density
    }

    /**
     * Shows the snackbar in scope while the activity is on; onDismissed hears how it went (a
     * Snackbar.Callback DISMISS_EVENT_*). color and isTutor change nothing: the callers pass codes
     * (108, an enum's ordinal), not colours.
     */
    @JvmStatic
    fun setupSnackbar(
        activity: Activity,
        snackbar: Snackbar,
        color: Int,
        scope: CoroutineScope,
        isTutor: Boolean,
        onDismissed: (Int) -> Unit
    ) {
        snackbar.addCallback(object : Snackbar.Callback() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) = onDismissed(event)
        })
        scope.launch { if (!activity.isFinishing) snackbar.show() }
    }

    /** Keeps the screen on while the class runs: until stop, or until scope ends. */
    @JvmStatic
    fun start(window: Window, scope: CoroutineScope) {
        stop()
        screenOn = scope.launch {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            try {
                awaitCancellation()
            } finally {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    @JvmStatic
    fun stop() {
        screenOn?.cancel()
        screenOn = null
    }
}
