/*
 * Stand-in for androidx.media3's DefaultTimeBar (media3 is not served by any registry here): a
 * plain view that keeps the position, buffered position, duration and colours it is given and
 * the scrub listeners added to it; it draws nothing.
 */
package androidx.media3.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View

class DefaultTimeBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs), TimeBar {
    private val listeners = mutableListOf<TimeBar.OnScrubListener>()
    private var position = 0L
    private var bufferedPosition = 0L
    private var duration = 0L
    private var playedColor = 0
    private var scrubberColor = 0
    private var unplayedColor = 0

    override fun addListener(listener: TimeBar.OnScrubListener) {
        listeners += listener
    }

    override fun setPosition(position: Long) {
        this.position = position
    }

    override fun setBufferedPosition(bufferedPosition: Long) {
        this.bufferedPosition = bufferedPosition
    }

    override fun setDuration(duration: Long) {
        this.duration = duration
    }

    fun setPlayedColor(playedColor: Int) {
        this.playedColor = playedColor
    }

    fun setScrubberColor(scrubberColor: Int) {
        this.scrubberColor = scrubberColor
    }

    fun setUnplayedColor(unplayedColor: Int) {
        this.unplayedColor = unplayedColor
    }
}
