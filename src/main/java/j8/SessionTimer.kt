package j8

import android.content.Context
import android.os.CountDownTimer

/**
 * Counts down a live class's seconds (upToNSeconds) on the main thread, once a second.
 */
class SessionTimer(
    context: Context,
    val sessionId: String,
    upToNSeconds: String,
    val isInternetConnected: Boolean,
    val isVisible: Boolean
) {
    private val millis = (upToNSeconds.toLongOrNull() ?: 0L) * 1000
    private var timer: CountDownTimer? = null

    /** onTick gets the seconds left; onFinish runs at zero. */
    fun start(onTick: (Long) -> Unit, onFinish: () -> Unit) {
        stop()
        timer = object : CountDownTimer(millis, 1000) {
            override fun onTick(millisUntilFinished: Long) = onTick((millisUntilFinished + 999) / 1000)
            override fun onFinish() = onFinish()
        }.start()
    }

    fun stop() {
        timer?.cancel()
        timer = null
    }
}
