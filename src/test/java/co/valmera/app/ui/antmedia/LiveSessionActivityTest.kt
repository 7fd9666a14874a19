package co.valmera.app.ui.antmedia

import android.Manifest
import co.valmera.app.R
import co.valmera.app.startServer
import co.valmera.app.waitUntil
import hms.HmsSdkHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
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
        leaveLiveRoom()
        server.stop()
    }

    @Test
    fun tutorStartsTheClassWithCameraMicrophoneAndHlsStreaming() {
        signIn(2, 3)
        val activity = openLiveClass(true).get()
        waitUntil { activity.mLiveSessionViewModel.isSessionStarted() }
        assertNotNull(server.liveSessions[0].startedAt)
        val sdk = HmsSdkHolder.getHmsSdk()!!
        waitUntil { sdk.room?.hlsStreamingState?.running == true }
        assertEquals("live-1", sdk.room?.roomId)
        assertEquals("tutor", sdk.localPeer?.hmsRole?.name)
        assertNotNull(sdk.localPeer?.audioTrack)
        assertNotNull(sdk.localPeer?.videoTrack)
    }

    /**
     * The tutor's side is the 100ms stand-in driven directly: the SDK holder keeps one SDK per
     * process, which the student's screen takes.
     */
    @Test
    fun studentJoinsAndWatchesTheTutorsStream() {
        streamingTutor(server, """{"micStatus":"TUTOR_MIC_MUTED"}""")

        signIn(60, 1)
        val student = openLiveClass(false).get()
        waitUntil { runCatching { student.liveExoPlayer.getPlayer()!!.isPlaying }.getOrDefault(false) }
        assertEquals("student", HmsSdkHolder.getHmsSdk()?.localPeer?.hmsRole?.name)
        val player = student.liveExoPlayer.getPlayer()!!
        assertEquals("https://hls.invalid/live-1/master.m3u8", player.currentMediaItem?.localConfiguration?.uri.toString())
        // The tutor's metadata says the microphone is off: the student is told.
        waitUntil { student.binding?.toastText?.text == app.getString(R.string.tutor_mic_is_muted) }
    }
}
