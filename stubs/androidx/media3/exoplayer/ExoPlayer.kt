/*
 * Stand-in for androidx.media3.exoplayer.ExoPlayer (media3 is not served here). No renderer is
 * rebuilt and no media is read: the player keeps its state (media item, prepared, playing,
 * released, position, volume) and the surface it renders onto, whose size it reports, so the app's code
 * runs. Its clock is SystemClock.elapsedRealtime: once prepared, a stream is taken as a live one
 * whose window grows from then on (its duration), and the position advances while playing. An HLS
 * item (.m3u8) carries four video renditions, 240p to 720p, of which the largest that the track
 * selection parameters allow plays; any other item one 720p rendition. After prepare the listeners
 * hear, on the main thread, the video size and the first rendered frame, or a source error for an
 * item without a URI. Only the members the app calls.
 */
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceView
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.Size
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import java.io.IOException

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

    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<Player.Listener>()
    private val analyticsListeners = mutableListOf<AnalyticsListener>()
    private var prepared = false
    private var released = false
    private var surfaceView: SurfaceView? = null
    private var preparedAt = 0L

    /** The position taken at the clock's positionAt; it advances from there while playing. */
    private var position = 0L
    private var positionAt = 0L

    var currentMediaItem: MediaItem? = null
        private set

    var playWhenReady = false
        set(value) {
            position = currentPosition
            positionAt = SystemClock.elapsedRealtime()
            field = value
        }

    var trackSelectionParameters: TrackSelectionParameters = TrackSelectionParameters.DEFAULT

    /** The audio volume, 0 (silent) to 1 (full). */
    var volume = 1f

    /** Playing once prepared with a media item and asked to play, until paused or released. */
    val isPlaying: Boolean
        get() = prepared && playWhenReady && !released && currentMediaItem != null

    /** The size of the surface the player renders onto, 0 x 0 without one. */
    val surfaceSize: Size
        get() = surfaceView?.let { Size(it.width, it.height) } ?: Size(0, 0)

    /** The live window so far, from prepare until now; unset before prepare. */
    val duration: Long
        get() = if (prepared) SystemClock.elapsedRealtime() - preparedAt else C.TIME_UNSET

    val currentPosition: Long
        get() {
            val moved = if (isPlaying) SystemClock.elapsedRealtime() - positionAt else 0L
            return if (prepared) (position + moved).coerceAtMost(duration) else position
        }

    /** All of the window is loaded. */
    val bufferedPosition: Long
        get() = if (prepared) duration else 0L

    val currentTracks: Tracks
        get() = if (prepared) Tracks(listOf(Tracks.Group(C.TRACK_TYPE_VIDEO, renditions()))) else Tracks.EMPTY

    private fun renditions(): List<Format> =
        if (currentMediaItem?.localConfiguration?.uri?.path.orEmpty().endsWith(".m3u8")) HLS_RENDITIONS
        else HLS_RENDITIONS.takeLast(1)

    fun addListener(listener: Player.Listener) {
        listeners += listener
    }

    fun removeListener(listener: Player.Listener) {
        listeners -= listener
    }

    fun addAnalyticsListener(listener: AnalyticsListener) {
        analyticsListeners += listener
    }

    fun removeAnalyticsListener(listener: AnalyticsListener) {
        analyticsListeners -= listener
    }

    fun setMediaItem(mediaItem: MediaItem) {
        currentMediaItem = mediaItem
        prepared = false
        position = 0L
    }

    /** Starts at the live edge, the start of the new window; the listeners hear of it next. */
    fun prepare() {
        if (released) return
        val hasMedia = !currentMediaItem?.localConfiguration?.uri?.toString().isNullOrBlank()
        prepared = hasMedia
        preparedAt = SystemClock.elapsedRealtime()
        position = 0L
        positionAt = preparedAt
        val item = currentMediaItem
        handler.post {
            if (released || item !== currentMediaItem) return@post
            if (!hasMedia) {
                val error = ExoPlaybackException.createForSource(IOException("No media to load"), PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
                listeners.toList().forEach { it.onPlayerError(error) }
                return@post
            }
            val params = trackSelectionParameters
            val format = renditions().lastOrNull { it.width <= params.maxVideoWidth && it.height <= params.maxVideoHeight }
                ?: renditions().first()
            listeners.toList().forEach {
                it.onVideoSizeChanged(VideoSize(format.width, format.height))
                it.onRenderedFirstFrame()
            }
        }
    }

    fun play() {
        playWhenReady = true
    }

    fun pause() {
        playWhenReady = false
    }

    /** Within the window, once prepared. */
    fun seekTo(positionMs: Long) {
        position = if (prepared) positionMs.coerceIn(0L, duration) else positionMs.coerceAtLeast(0L)
        positionAt = SystemClock.elapsedRealtime()
    }

    /** One item is played: the index is that one's. */
    fun seekTo(mediaItemIndex: Int, positionMs: Long) = seekTo(positionMs)

    fun release() {
        released = true
        surfaceView = null
        listeners.clear()
        analyticsListeners.clear()
    }

    override fun setVideoSurfaceView(surfaceView: SurfaceView?) {
        this.surfaceView = surfaceView
    }

    override fun clearVideoSurfaceView(surfaceView: SurfaceView?) {
        if (this.surfaceView === surfaceView) this.surfaceView = null
    }

    private companion object {
        val HLS_RENDITIONS = listOf(
            Format(426, 240, 400_000), Format(640, 360, 800_000), Format(854, 480, 1_400_000), Format(1280, 720, 2_800_000)
        )
    }
}
