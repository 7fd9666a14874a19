package player

import androidx.lifecycle.lifecycleScope
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.PlaybackException
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlaybackException
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.antmedia.VideoQuality
import listeners.SessionEventListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The live HLS player over the media3 stand-in, whose stream is live from its load on. */
@RunWith(RobolectricTestRunner::class)
class LiveExoPlayerTest {
    private val events = mutableListOf<String>()
    private val listener = object : SessionEventListener {
        override fun onRenderedFirstFrame() {
            events += "first frame"
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            events += "${videoSize.width}x${videoSize.height}"
        }

        override fun onPlayerError(error: PlaybackException) {
            events += "error ${(error as ExoPlaybackException).type}"
        }
    }

    private fun start(url: String?): LiveExoPlayer = LiveExoPlayer(RuntimeEnvironment.getApplication()).apply {
        initialize()
        setMediaUrl(url)
        setListener(listener)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun playsTheStreamAndSeeksWithinItsLiveWindow() {
        val player = start("https://hls.invalid/live-1/master.m3u8")
        assertEquals(listOf("1280x720", "first frame"), events)
        assertEquals(listOf(240, 360, 480, 720), player.getVideoTracks().map(VideoQuality::height))
        assertTrue(player.getPlayer()!!.isPlaying)

        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertEquals(30_000L, player.getLiveEdgePosition())
        assertEquals(30_000L, player.getCurrentPosition())
        player.seekBack()
        assertEquals(20_000L, player.getCurrentPosition())
        player.togglePlayback()
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertFalse(player.getPlayer()!!.isPlaying)
        assertEquals(20_000L, player.getCurrentPosition())
        player.seekForward()
        player.seekForward()
        assertEquals(player.getLiveEdgePosition(), player.getCurrentPosition())
        player.release()
        assertEquals(null, player.getPlayer())
    }

    @Test
    fun theQualityChosenInTheMenuCapsTheVideoOnTheNextLoad() {
        val player = start("https://hls.invalid/live-1/master.m3u8")
        (RuntimeEnvironment.getApplication() as ValmeraApplication).dataManager
            .setLastSelectedQuality(VideoQuality(360, 800_000).toString())
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        player.preparePlayer(activity.lifecycleScope, "https://hls.invalid/live-1/master.m3u8", true)
        ShadowLooper.idleMainLooper()
        assertEquals("640x360", events[2])
    }

    @Test
    fun aMissingStreamIsASourceError() {
        start(null)
        assertEquals(listOf("error ${ExoPlaybackException.TYPE_SOURCE}"), events)
    }
}
