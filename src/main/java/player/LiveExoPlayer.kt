package player

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.exoplayer.ExoPlayer
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.antmedia.VideoQuality
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import listeners.SessionEventListener
import logging.AppLogger

/**
 * The live class's HLS player for a student: a media3 ExoPlayer on the stream's URL, which plays
 * as soon as it is loaded, with the live session's controls (play and pause, 10 s back and
 * forward, seeking up to the live edge) and the stream's video qualities. The quality last chosen
 * in the quality menu (DataManager's last selected quality: its first number is a height, e.g.
 * "720") caps the video it loads; without one it takes the best.
 */
class LiveExoPlayer(private val context: Context) {
    private var player: ExoPlayer? = null
    private var listener: SessionEventListener? = null

    /** Where playback stood when the player was released. */
    private var playbackPosition = 0L

    fun initialize() {
        player?.release()
        player = ExoPlayer.Builder(context).build()
    }

    fun getPlayer(): ExoPlayer? = player

    fun setMediaUrl(url: String?) = load(url, true)

    /**
     * Loads the stream again, in scope: at its live edge, with the stored quality; it plays when
     * playWhenReady. A released player stays released.
     */
    fun preparePlayer(scope: CoroutineScope, url: String?, playWhenReady: Boolean) {
        scope.launch(Dispatchers.Main) { load(url, playWhenReady) }
    }

    private fun load(url: String?, playWhenReady: Boolean) {
        val player = player ?: return
        val height = (context.applicationContext as? ValmeraApplication)?.dataManager?.getLastSelectedQuality()
            ?.let { Regex("\\d+").find(it)?.value?.toIntOrNull() }
        player.trackSelectionParameters = height?.let {
            TrackSelectionParameters.DEFAULT.buildUpon().setMaxVideoSize(Int.MAX_VALUE, it).build()
        } ?: TrackSelectionParameters.DEFAULT
        player.setMediaItem(MediaItem.fromUri(url.orEmpty()))
        player.prepare()
        player.playWhenReady = playWhenReady
    }

    /** The one listener of the player's events and of its analytics. */
    fun setListener(listener: SessionEventListener) {
        this.listener?.let {
            player?.removeListener(it)
            player?.removeAnalyticsListener(it)
        }
        this.listener = listener
        player?.addListener(listener)
        player?.addAnalyticsListener(listener)
    }

    /** The stream's video renditions, as the quality menu offers them. */
    fun getVideoTracks(): List<VideoQuality> =
        player?.currentTracks?.groups.orEmpty().filter { it.type == C.TRACK_TYPE_VIDEO }
            .flatMap { group -> (0 until group.length).map(group::getTrackFormat) }
            .map { VideoQuality(it.height, it.bitrate) }

    fun getCurrentPosition(): Long = player?.currentPosition ?: 0L

    /** The stream's window so far; 0 until it is loaded. */
    fun getDuration(): Long = player?.duration?.takeIf { it != C.TIME_UNSET } ?: 0L

    fun getBufferedPosition(): Long = player?.bufferedPosition ?: 0L

    fun getLiveEdgePosition(): Long = getDuration()

    fun getPlaybackPosition(): Long = player?.currentPosition ?: playbackPosition

    /** Resumes playback at position. */
    fun setPlaybackState(position: Long) {
        seekTo(position)
        setPlayWhenReady(true)
    }

    fun seekTo(position: Long) {
        player?.seekTo(position)
    }

    fun seekTo(windowIndex: Int, position: Long) {
        player?.seekTo(windowIndex, position)
    }

    fun seekBack() = seekTo((getCurrentPosition() - SEEK_INCREMENT_MS).coerceAtLeast(0L))

    fun seekForward() = seekTo((getCurrentPosition() + SEEK_INCREMENT_MS).coerceAtMost(getLiveEdgePosition()))

    fun play() {
        player?.play()
    }

    fun pause() {
        player?.pause()
    }

    fun togglePlayback() {
        if (player?.playWhenReady == true) pause() else play()
    }

    fun setPlayWhenReady(playWhenReady: Boolean) {
        player?.playWhenReady = playWhenReady
    }

    fun playerPlay(play: Boolean) = setPlayWhenReady(play)

    /** Records a playback error, with the session's state, in the log and the crash reports. */
    fun handlePlayerError(
        error: PlaybackException,
        isTutor: Boolean,
        isClassStarted: Boolean,
        sessionType: Int?,
        isStreamRunning: Boolean?
    ) = record("player error ${error.errorCode}", error, state(isTutor, isClassStarted, sessionType, isStreamRunning))

    fun handleAudioCodecError(
        error: Exception,
        isTutor: Boolean,
        isClassStarted: Boolean,
        sessionType: Int?,
        isStreamRunning: Boolean?
    ) = record("audio codec error", error, state(isTutor, isClassStarted, sessionType, isStreamRunning))

    private fun state(isTutor: Boolean, isClassStarted: Boolean, sessionType: Int?, isStreamRunning: Boolean?) =
        "tutor $isTutor, class started $isClassStarted, session type $sessionType, stream running $isStreamRunning"

    private fun record(kind: String, error: Exception, state: String) {
        val message = "$kind: ${error.message}; $state"
        AppLogger.e(TAG, message)
        FirebaseCrashlytics.getInstance().log(message)
        FirebaseCrashlytics.getInstance().recordException(error)
    }

    fun release() {
        playbackPosition = getCurrentPosition()
        player?.release()
        player = null
    }

    private companion object {
        const val TAG = "LiveExoPlayer"
        const val SEEK_INCREMENT_MS = 10_000L
    }
}
