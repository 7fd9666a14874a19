/*
 * Stand-in for androidx.media3.common.Tracks (media3 is not served here): the groups of tracks of
 * what the player plays, each of one type (C.TRACK_TYPE_VIDEO ...).
 */
package androidx.media3.common

class Tracks(val groups: List<Group>) {
    class Group(val type: Int, private val formats: List<Format>) {
        val length: Int
            get() = formats.size

        fun getTrackFormat(trackIndex: Int): Format = formats[trackIndex]
    }

    companion object {
        @JvmField
        val EMPTY = Tracks(emptyList())
    }
}
