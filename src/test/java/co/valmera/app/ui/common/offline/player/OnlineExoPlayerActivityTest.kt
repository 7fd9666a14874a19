package co.valmera.app.ui.common.offline.player

import android.content.Intent
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import co.valmera.app.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The screen is 320 x 470 px, so the watermark moves by half the shorter side, 160 px: down in
 * portrait, along in landscape.
 */
@RunWith(RobolectricTestRunner::class)
class OnlineExoPlayerActivityTest {

    @Test
    fun portraitPutsTheWatermarkInsideTheVideoBelowItsTop() {
        val watermark = playWithVideoArea(320, 240)
        assertEquals(16, watermark.left)
        assertEquals((470 - 240) / 2 + 16 + 160, watermark.top)
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapePutsTheWatermarkInsideTheVideoPastItsStart() {
        val watermark = playWithVideoArea(400, 320)
        assertEquals((470 - 400) / 2 + 16 + 160, watermark.left)
        assertEquals(16, watermark.top)
    }

    /**
     * Plays a video whose picture fills a centred width x height area of the player, as a
     * renderer would size the surface, and returns the watermark once it is placed inside it.
     */
    private fun playWithVideoArea(width: Int, height: Int): View {
        val intent = Intent(RuntimeEnvironment.getApplication(), OnlineExoPlayerActivity::class.java)
            .putExtra(OnlineExoPlayerActivity.EXTRA_VIDEO_URL, "https://media.valmera.test/videos/3/video.mp4")
        val activity = Robolectric.buildActivity(OnlineExoPlayerActivity::class.java, intent).setup().get()
        assertTrue(activity.player!!.isPlaying)
        val surface = activity.binding.playerView.videoSurfaceView!!
        surface.layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
        val watermark = activity.binding.ivExoWatermark
        waitUntil { watermark.visibility == View.VISIBLE && watermark.left > 0 }
        val area = Rect().also { surface.getHitRect(it) }
        assertTrue("$area", area.contains(Rect(watermark.left, watermark.top, watermark.right, watermark.bottom)))
        return watermark
    }
}
