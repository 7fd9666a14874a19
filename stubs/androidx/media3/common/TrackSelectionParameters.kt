/*
 * Stand-in for androidx.media3.common.TrackSelectionParameters (media3 is not served here): the
 * largest video the player may select, in pixels.
 */
package androidx.media3.common

class TrackSelectionParameters private constructor(
    @JvmField val maxVideoWidth: Int,
    @JvmField val maxVideoHeight: Int
) {
    fun buildUpon(): Builder = Builder().setMaxVideoSize(maxVideoWidth, maxVideoHeight)

    class Builder {
        private var maxVideoWidth = Int.MAX_VALUE
        private var maxVideoHeight = Int.MAX_VALUE

        fun setMaxVideoSize(maxVideoWidth: Int, maxVideoHeight: Int): Builder = apply {
            this.maxVideoWidth = maxVideoWidth
            this.maxVideoHeight = maxVideoHeight
        }

        fun build(): TrackSelectionParameters = TrackSelectionParameters(maxVideoWidth, maxVideoHeight)
    }

    companion object {
        @JvmField
        val DEFAULT = Builder().build()
    }
}
