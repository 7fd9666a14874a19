package co.valmera.app.ui.antmedia

import android.Manifest
import android.content.Context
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
import co.valmera.app.startServer
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import co.valmera.app.waitUntil
import data.DataManager
import hms.HmsSdkHolder
import java.time.Duration
import java.util.Base64
import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSVideoTrackSettings.CameraFacing
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSHlsRecordingConfig
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import o8.StatsForNerdsDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.AppServer

@RunWith(RobolectricTestRunner::class)
class LivePlayerAndTutorControlsTest {
    private lateinit var server: AppServer
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        server = startServer()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun stop() {
        HmsSdkHolder.release()
        server.stop()
    }

    private fun signIn(userId: Int, role: Int) {
        app.getSharedPreferences(DataManager.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putInt(DataManager.KEY_USER_ID, userId).putInt(DataManager.KEY_USER_ROLE, role).commit()
    }

    /** Another peer of class 1's room, on the 100ms stand-in itself. */
    private fun rawPeer(role: String, userId: String, onJoin: (HMSSDK) -> Unit = {}): HMSSDK {
        val sdk = HMSSDK.Builder(app).build()
        val payload = Base64.getUrlEncoder().encodeToString("""{"room_id":"live-1","role":"$role","user_id":"$userId"}""".toByteArray())
        sdk.join(HMSConfig("$role $userId", "h.$payload.s"), object : HMSUpdateListener {
            override fun onJoin(room: HMSRoom) = onJoin(sdk)
            override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) {}
            override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) {}
            override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) {}
            override fun onMessageReceived(message: HMSMessage) {}
            override fun onError(error: HMSException) {}
            override fun onRoleChangeRequest(request: HMSRoleChangeRequest) {}
        })
        return sdk
    }

    private fun clock(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun studentWorksTheHlsPlayersControls() {
        val tutor = rawPeer("tutor", "2") {
            it.startHLSStreaming(null, object : HMSActionResultListener {
                override fun onSuccess() {}
                override fun onError(error: HMSException) {}
            })
        }
        waitUntil { tutor.room?.hlsStreamingState?.running == true }
        server.liveSessions[0].startedAt = System.currentTimeMillis()
        signIn(60, 1)
        val student = Robolectric.buildActivity(LiveSessionActivity::class.java,
            LiveSessionActivity.createIntent(app, false, "1", false, whoCalledMe = "test", isAgora = 1, shouldUseNewServices = false)).setup().get()
        waitUntil { runCatching { student.liveExoPlayer.getPlayer()!!.isPlaying }.getOrDefault(false) }
        val player = student.liveExoPlayer.getPlayer()!!
        val screen = student.binding!!

        screen.liveSessionControls.playPauseView.performClick()
        assertFalse(player.isPlaying)
        screen.liveSessionControls.playPauseView.performClick()
        assertTrue(player.isPlaying)

        clock(30)
        val liveEdge = player.currentPosition
        student.findViewById<View>(R.id.ivBack)!!.performClick()
        assertEquals(liveEdge - 10_000, player.currentPosition)
        screen.controls.seekButton.performClick()
        assertEquals(liveEdge, player.currentPosition)

        screen.controlsLayout.ivSpeaker.performClick()
        assertTrue(screen.layoutVolumeControl.root.isVisible)
        screen.seekBarLayout.seekBar.progress = 4
        assertEquals(0.4f, player.volume, 0.001f)

        screen.playerView.videoSurfaceView!!.performClick()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH, screen.playerView.resizeMode)
        screen.playerView.videoSurfaceView!!.performClick()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, screen.playerView.resizeMode)
        screen.controls.fullscreenToggle.performClick()
        assertFalse(screen.rootLayout.isVisible)
        assertEquals(MATCH_PARENT, screen.playerContainer.layoutParams.width)
        screen.controls.fullscreenToggle.performClick()
        assertTrue(screen.rootLayout.isVisible)
        assertEquals(0, screen.playerContainer.layoutParams.width)

        screen.controls.ivVideoQuality.performClick()
        val menu = student.bitratePopupMenu.popupWindow
        assertTrue(menu.isShowing)
        val qualities = (menu.contentView as RadioGroup).children.map { it as RadioButton }.toList()
        assertEquals(listOf("720p", "480p", "360p", "240p"), qualities.map { it.text.toString() })
        qualities[1].performClick()
        waitUntil { player.trackSelectionParameters.maxVideoHeight == 480 && player.isPlaying }
        assertFalse(menu.isShowing)

        screen.controls.ivDots.performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.tvStateNerds)!!.performClick()
        idle()
        val stats = student.supportFragmentManager.findFragmentByTag(student.getString(R.string.stats_for_nerds)) as StatsForNerdsDialog
        assertTrue(stats.dialog!!.isShowing)
        tutor.leave()
    }

    @Test
    fun tutorsTimerRunsAndMicCameraAndSwitchChangeWhatTheRoomSees() {
        signIn(2, 3)
        val tutor = Robolectric.buildActivity(LiveSessionActivity::class.java,
            LiveSessionActivity.createIntent(app, true, "1", false, whoCalledMe = "test", isAgora = 1, shouldUseNewServices = false)).setup().get()
        waitUntil { server.liveSessions[0].startedAt != null }
        val sdk = HmsSdkHolder.getHmsSdk()!!
        val watcher = rawPeer("student", "60")
        waitUntil { watcher.room?.hlsStreamingState?.running == true && watcher.peers.any { it.hmsRole.name == "tutor" } }
        assertTrue(watcher.room!!.hlsRecordingState.running)
        assertEquals(HMSHlsRecordingConfig(true, true), tutor.mLiveSessionViewModel.getHlsConfig()?.hlsRecordingConfig)
        val tutorPeer = { watcher.peers.first { it.hmsRole.name == "tutor" } }

        val timer = tutor.binding!!.layoutClassTimer.root
        val seconds = { timer.text.split(":").fold(0) { total, part -> total * 60 + part.toInt() } }
        waitUntil { timer.isVisible && timer.text.isNotEmpty() }
        val shown = seconds()
        clock(5)
        assertTrue("${timer.text} after $shown s", seconds() in shown - 6..shown - 4)

        assertEquals(R.drawable.ic_new_mic, shadowOf(tutor.binding!!.sessionControls.ivMic.drawable).createdFromResId)
        val controls = tutor.binding!!.controls
        controls.ivVideoStatus.performClick()
        waitUntil { tutorPeer().videoTrack?.isMute == true }
        controls.ivVideoStatus.performClick()
        waitUntil { tutorPeer().videoTrack?.isMute == false }
        controls.ivMuteStatus.performClick()
        waitUntil { tutorPeer().audioTrack?.isMute == true }
        controls.ivMuteStatus.performClick()
        waitUntil { tutorPeer().audioTrack?.isMute == false }
        tutor.findViewById<View>(R.id.ivRotateCamera)!!.performClick()
        waitUntil { sdk.localPeer?.videoTrack?.settings?.cameraFacing == CameraFacing.BACK }
        watcher.leave()
    }
}
