package ej

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.WindowManager

object Delayer {
    /** Holds the screen's taps for delayMs, so that a tap is not handled twice. */
    @JvmStatic
    fun post(activity: Activity, delayMs: Long) {
        val window = activity.window
        val flag = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        window.addFlags(flag)
        Handler(Looper.getMainLooper()).postDelayed({ window.clearFlags(flag) }, delayMs)
    }
}
