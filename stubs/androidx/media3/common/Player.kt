/*
 * Stand-in for androidx.media3's Player (media3 is not served by any registry here): the type that
 * PlayerView shows, with the surface hand-over PlayerView makes, and the listener of its events
 * that the app overrides.
 */
package androidx.media3.common

import android.view.SurfaceView

interface Player {
    fun setVideoSurfaceView(surfaceView: SurfaceView?)
    fun clearVideoSurfaceView(surfaceView: SurfaceView?)

    interface Listener {
        fun onRenderedFirstFrame() {}

        fun onPlayerError(error: PlaybackException) {}

        fun onVideoSizeChanged(videoSize: VideoSize) {}
    }
}
