package extensions

import android.content.res.Resources
import android.os.CountDownTimer
import android.view.View
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract
import utils.DateFormatter

fun View.show() {
    visibility = View.VISIBLE
}

fun View.makeVisible() = show()

fun View.visible() = show()

fun View.showView() = show()

fun View.hide() {
    visibility = View.GONE
}

fun View.gone() = hide()

fun View.hideView() = hide()

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.makeInvisible() = invisible()

/** VISIBLE when true, else GONE. */
fun Boolean.visibility(): Int = if (this) View.VISIBLE else View.GONE

fun Boolean.visibilityOf(): Int = visibility()

fun isTrue(value: Boolean?): Boolean = value == true

fun toBoolean(value: Boolean): Boolean = value

fun isEnabled(value: Boolean): Boolean = value

fun Int?.isGreaterThan(other: Int): Boolean = this != null && this > other

/** Set and not blank. */
@OptIn(ExperimentalContracts::class)
fun String?.isValid(): Boolean {
    contract { returns(true) implies (this@isValid != null) }
    return !isNullOrBlank()
}

fun Resources.getDimenPx(id: Int): Float = getDimension(id)

/**
 * The live class's timer: counts down, a second at a time, the time that time gives ("HH:mm:ss"
 * or "mm:ss"), showing the time left in the screen's class timer and handing the seconds left to
 * onSessionTimerUpdate, then calls finished; a time that doesn't read finishes at once.
 */
fun LiveSessionActivity.startCountDown(time: String, finished: () -> Unit): CountDownTimer {
    val seconds = time.split(":").fold(0L) { total, part -> total * 60 + (part.trim().toLongOrNull() ?: 0L) }
    val tick = { secondsLeft: Long ->
        binding?.layoutClassTimer?.root?.text = DateFormatter.millisToTimer(secondsLeft * 1000)
        onSessionTimerUpdate(secondsLeft)
    }
    return object : CountDownTimer(seconds * 1000, 1000) {
        override fun onTick(millisUntilFinished: Long) = tick((millisUntilFinished + 999) / 1000)

        override fun onFinish() {
            tick(0L)
            finished()
        }
    }.start()
}
