package co.valmera.app.ui.antmedia

import android.Manifest
import android.content.Context
import co.valmera.app.R
import co.valmera.app.startServer
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import co.valmera.app.waitUntil
import data.DataManager
import hms.HmsSdkHolder
import java.util.Base64
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
class LiveSessionActivityTest {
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

    @Test
    fun tutorStartsTheClassWithCameraMicrophoneAndHlsStreaming() {
        signIn(2, 3)
        val intent = LiveSessionActivity.createIntent(app, true, "1", false, whoCalledMe = "test", isAgora = 1, shouldUseNewServices = false)
        val activity = Robolectric.buildActivity(LiveSessionActivity::class.java, intent).setup().get()
        waitUntil { server.liveSessions[0].startedAt != null }
        val sdk = HmsSdkHolder.getHmsSdk()!!
        waitUntil { sdk.room?.hlsStreamingState?.running == true }
        assertEquals("live-1", sdk.room?.roomId)
        assertEquals("tutor", sdk.localPeer?.hmsRole?.name)
        assertNotNull(sdk.localPeer?.audioTrack)
        assertNotNull(sdk.localPeer?.videoTrack)
        assertTrue(activity.mLiveSessionViewModel.isSessionStarted())
    }

    /**
     * The tutor's side is the 100ms stand-in driven directly: the SDK holder keeps one SDK per
     * process, which the student's screen takes.
     */
    @Test
    fun studentJoinsAndWatchesTheTutorsStream() {
        val tutor = HMSSDK.Builder(app).build()
        val payload = Base64.getUrlEncoder().encodeToString("""{"room_id":"live-1","role":"tutor","user_id":"2"}""".toByteArray())
        tutor.join(HMSConfig("Tutor 2", "h.$payload.s", """{"micStatus":"TUTOR_MIC_MUTED"}"""), object : HMSUpdateListener {
            override fun onJoin(room: HMSRoom) = tutor.startHLSStreaming(null, object : HMSActionResultListener {
                override fun onSuccess() {}
                override fun onError(error: HMSException) {}
            })
            override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) {}
            override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) {}
            override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) {}
            override fun onMessageReceived(message: HMSMessage) {}
            override fun onError(error: HMSException) {}
            override fun onRoleChangeRequest(request: HMSRoleChangeRequest) {}
        })
        waitUntil { tutor.room?.hlsStreamingState?.running == true }
        server.liveSessions[0].startedAt = System.currentTimeMillis()

        signIn(60, 1)
        val student = Robolectric.buildActivity(LiveSessionActivity::class.java,
            LiveSessionActivity.createIntent(app, false, "1", false, whoCalledMe = "test", isAgora = 1, shouldUseNewServices = false)).setup().get()
        waitUntil { runCatching { student.liveExoPlayer.getPlayer()!!.isPlaying }.getOrDefault(false) }
        assertEquals("student", HmsSdkHolder.getHmsSdk()?.localPeer?.hmsRole?.name)
        val player = student.liveExoPlayer.getPlayer()!!
        assertEquals("https://hls.invalid/live-1/master.m3u8", player.currentMediaItem?.localConfiguration?.uri.toString())
        // The tutor's metadata says the microphone is off: the student is told.
        waitUntil { student.binding?.toastText?.text == app.getString(R.string.tutor_mic_is_muted) }
        tutor.leave()
    }
}
