package j8

import android.content.Context
import android.os.CountDownTimer
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import utils.DateFormatter

/**
 * Counts down a live class's seconds (upToNSeconds) on the main thread, once a second.
 */
class SessionTimer(
    private val context: Context,
    val sessionId: String,
    upToNSeconds: String,
    val isInternetConnected: Boolean,
    val isVisible: Boolean
) {
    private val millis = (upToNSeconds.toLongOrNull() ?: 0L) * 1000
    private var timer: CountDownTimer? = null

    /**
     * onTick gets the seconds left; onFinish runs at zero. The live session screen that made the
     * timer hears them too: its clock text and checks (onSessionTimerText, onSessionTimerUpdate).
     */
    fun start(onTick: (Long) -> Unit, onFinish: () -> Unit) {
        stop()
        val screen = context as? LiveSessionActivity
        timer = object : CountDownTimer(millis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val left = (millisUntilFinished + 999) / 1000
                onTick(left)
                screen?.onSessionTimerText(DateFormatter.millisToTimer(left * 1000))
                screen?.onSessionTimerUpdate(left)
            }

            override fun onFinish() {
                onFinish()
                screen?.onSessionTimerUpdate(0)
            }
        }.start()
    }

    fun stop() {
        timer?.cancel()
        timer = null
    }
}
