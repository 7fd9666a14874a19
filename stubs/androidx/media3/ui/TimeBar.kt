/*
 * Stand-in for androidx.media3's TimeBar (media3 is not served by any registry here): the
 * members the app calls on its time bars, and the scrub listener it adds.
 */
package androidx.media3.ui

interface TimeBar {
    fun addListener(listener: OnScrubListener)

    fun setPosition(position: Long)

    fun setBufferedPosition(bufferedPosition: Long)

    fun setDuration(duration: Long)

    interface OnScrubListener {
        fun onScrubStart(timeBar: TimeBar, position: Long)

        fun onScrubMove(timeBar: TimeBar, position: Long)

        fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean)
    }
}
