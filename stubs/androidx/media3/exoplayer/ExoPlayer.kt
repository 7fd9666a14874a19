/*
 * Stand-in for androidx.media3.exoplayer.ExoPlayer (media3 is not served here). No renderer is
 * rebuilt: the player keeps its state (media item, prepared, playing, released) and the surface it
 * renders onto, whose size it reports, so the app's code runs. Only the members the app calls.
 */
package androidx.media3.exoplayer

import android.content.Context
import android.view.SurfaceView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.Size
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

class ExoPlayer private constructor(
    private val trackSelector: DefaultTrackSelector?,
    private val mediaSourceFactory: DefaultMediaSourceFactory?
) : Player {
    class Builder(private val context: Context) {
        private var trackSelector: DefaultTrackSelector? = null
        private var mediaSourceFactory: DefaultMediaSourceFactory? = null

        fun setTrackSelector(trackSelector: DefaultTrackSelector): Builder = apply { this.trackSelector = trackSelector }

        fun setMediaSourceFactory(mediaSourceFactory: DefaultMediaSourceFactory): Builder =
            apply { this.mediaSourceFactory = mediaSourceFactory }

        fun build(): ExoPlayer = ExoPlayer(trackSelector, mediaSourceFactory)
    }

    private var prepared = false
    private var playWhenReady = false
    private var released = false
    private var surfaceView: SurfaceView? = null

    var currentMediaItem: MediaItem? = null
        private set

    /** Playing once prepared with a media item and asked to play, until paused or released. */
    val isPlaying: Boolean
        get() = prepared && playWhenReady && !released && currentMediaItem != null

    /** The size of the surface the player renders onto, 0 x 0 without one. */
    val surfaceSize: Size
        get() = surfaceView?.let { Size(it.width, it.height) } ?: Size(0, 0)

    fun setMediaItem(mediaItem: MediaItem) {
        currentMediaItem = mediaItem
        prepared = false
    }

    fun prepare() {
        if (!released) prepared = true
    }

    fun play() {
        playWhenReady = true
    }

    fun pause() {
        playWhenReady = false
    }

    fun release() {
        released = true
        surfaceView = null
    }

    override fun setVideoSurfaceView(surfaceView: SurfaceView?) {
        this.surfaceView = surfaceView
    }

    override fun clearVideoSurfaceView(surfaceView: SurfaceView?) {
        if (this.surfaceView === surfaceView) this.surfaceView = null
    }
}
