/*
 * Exercises the HLS player controls on a student's screen, and the class timer and the media
 * controls on a tutor's screen. clock advances virtual time on the main looper and runs what is
 * due, so the position and timer checks depend on that clock, not on real time. The student test
 * works one control at a time against the player from liveExoPlayer. The tutor test sees its mute
 * changes through a separate raw peer in the room, and the camera switch through the screen's own
 * SDK.
 */
package co.valmera.app.ui.antmedia

import android.os.Looper
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.media3.ui.AspectRatioFrameLayout
import co.valmera.app.R
import co.valmera.app.idle
import co.valmera.app.waitUntil
import hms.HmsSdkHolder
import java.time.Duration
import live.hms.video.media.settings.HMSVideoTrackSettings.CameraFacing
import live.hms.video.sdk.models.HMSHlsRecordingConfig
import o8.StatsForNerdsDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LivePlayerAndTutorControlsTest {
    @get:Rule
    val liveClass = LiveClassRule()
    /**
     * Read through the rule on each access, since the rule's server is set only in before().
     */
    private val server get() = liveClass.server
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs every main-looper task due within the given seconds of virtual time.
     */
    private fun clock(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun studentWorksTheHlsPlayersControls() {
        streamingTutor(server)
        signIn(60, 1)
        val student = openLiveClass(false).get()
        waitUntil { runCatching { student.liveExoPlayer.getPlayer()!!.isPlaying }.getOrDefault(false) }
        val player = student.liveExoPlayer.getPlayer()!!
        val screen = student.binding!!

        screen.liveSessionControls.playPauseView.performClick()
        assertFalse(player.isPlaying)
        screen.liveSessionControls.playPauseView.performClick()
        assertTrue(player.isPlaying)

        // After 30 virtual seconds of play, the position is taken as the live edge for the seek
        // checks.
        clock(30)
        val liveEdge = player.currentPosition
        // Back jumps 10 000 ms behind the current position.
        student.findViewById<View>(R.id.ivBack)!!.performClick()
        assertEquals(liveEdge - 10_000, player.currentPosition)
        // The seek button returns to the position taken as the live edge.
        screen.controls.seekButton.performClick()
        assertEquals(liveEdge, player.currentPosition)

        screen.controlsLayout.ivSpeaker.performClick()
        assertTrue(screen.layoutVolumeControl.root.isVisible)
        // The test expects the volume to be the progress in tenths: 4 becomes 0.4.
        screen.seekBarLayout.seekBar.progress = 4
        assertEquals(0.4f, player.volume, 0.001f)

        // Each tap on the video surface toggles between fixed-width and fit resize modes.
        screen.playerView.videoSurfaceView!!.performClick()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH, screen.playerView.resizeMode)
        screen.playerView.videoSurfaceView!!.performClick()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, screen.playerView.resizeMode)
        // Fullscreen hides rootLayout and widens the player to MATCH_PARENT; the second tap
        // restores a width of 0.
        screen.controls.fullscreenToggle.performClick()
        assertFalse(screen.rootLayout.isVisible)
        assertEquals(MATCH_PARENT, screen.playerContainer.layoutParams.width)
        screen.controls.fullscreenToggle.performClick()
        assertTrue(screen.rootLayout.isVisible)
        assertEquals(0, screen.playerContainer.layoutParams.width)

        screen.controls.ivVideoQuality.performClick()
        val menu = student.bitratePopupMenu.popupWindow
        assertTrue(menu.isShowing)
        // The quality menu's content is a RadioGroup whose buttons run from highest to lowest.
        val qualities = (menu.contentView as RadioGroup).children.map { it as RadioButton }.toList()
        assertEquals(listOf("720p", "480p", "360p", "240p"), qualities.map { it.text.toString() })
        // Picking 480p caps the video height at 480 while playback continues, and the menu closes.
        qualities[1].performClick()
        waitUntil { player.trackSelectionParameters.maxVideoHeight == 480 && player.isPlaying }
        assertFalse(menu.isShowing)

        screen.controls.ivDots.performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.tvStateNerds)!!.performClick()
        // Lets the dialog fragment's transaction commit before it is looked up by tag.
        idle()
        val stats = student.supportFragmentManager.findFragmentByTag(student.getString(R.string.stats_for_nerds)) as StatsForNerdsDialog
        assertTrue(stats.dialog!!.isShowing)
    }

    @Test
    fun tutorsTimerRunsAndMicCameraAndSwitchChangeWhatTheRoomSees() {
        signIn(2, 3)
        val tutor = openLiveClass(true).get()
        waitUntil { tutor.mLiveSessionViewModel.isSessionStarted() }
        val sdk = HmsSdkHolder.getHmsSdk()!!
        val watcher = rawPeer("student 60", "student", "60")
        // The watcher waits both for streaming and for the tutor peer to appear in its list.
        waitUntil { watcher.room?.hlsStreamingState?.running == true && watcher.peers.any { it.hmsRole.name == "tutor" } }
        assertTrue(watcher.room!!.hlsRecordingState.running)
        assertEquals(HMSHlsRecordingConfig(true, true), tutor.mLiveSessionViewModel.getHlsConfig()?.hlsRecordingConfig)
        // A lambda, so each call re-reads the watcher's current peer list and track state.
        val tutorPeer = { watcher.peers.first { it.hmsRole.name == "tutor" } }

        val timer = tutor.binding!!.layoutClassTimer.root
        // Folds the colon-separated fields into seconds; for example, "01:05" gives 1*60 + 5 = 65.
        val seconds = { timer.text.split(":").fold(0) { total, part -> total * 60 + part.toInt() } }
        waitUntil { timer.isVisible && timer.text.isNotEmpty() }
        val shown = seconds()
        clock(5)
        // The timer counts down: after 5 seconds it must read 5 less, give or take one.
        assertTrue("${timer.text} after $shown s", seconds() in shown - 6..shown - 4)

        assertEquals(R.drawable.ic_new_mic, shadowOf(tutor.binding!!.sessionControls.ivMic.drawable).createdFromResId)
        val controls = tutor.binding!!.controls
        // Each click toggles the tutor's video mute; the watcher sees the change on the tutor's
        // video track.
        controls.ivVideoStatus.performClick()
        waitUntil { tutorPeer().videoTrack?.isMute == true }
        controls.ivVideoStatus.performClick()
        waitUntil { tutorPeer().videoTrack?.isMute == false }
        // The mute button toggles the audio track in the same way.
        controls.ivMuteStatus.performClick()
        waitUntil { tutorPeer().audioTrack?.isMute == true }
        controls.ivMuteStatus.performClick()
        waitUntil { tutorPeer().audioTrack?.isMute == false }
        // Switching the camera moves the local video track from the front camera to the back one.
        tutor.findViewById<View>(R.id.ivRotateCamera)!!.performClick()
        waitUntil { sdk.localPeer?.videoTrack?.settings?.cameraFacing == CameraFacing.BACK }
    }
}
