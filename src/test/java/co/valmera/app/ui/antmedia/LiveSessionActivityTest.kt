package co.valmera.app.ui.antmedia

import android.view.View
import co.valmera.app.R
import co.valmera.app.idle
import co.valmera.app.waitUntil
import hms.HmsSdkHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LiveSessionActivityTest {
    @get:Rule
    val liveClass = LiveClassRule()
    private val server get() = liveClass.server
    private val app = RuntimeEnvironment.getApplication()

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

        // A student on stage leaves: the tutor's video stays.
        val tutorVideo = student.mLiveSessionViewModel.getTutorVideoTrackLiveData().value
        assertNotNull(tutorVideo)
        val onStage = rawPeer("Student 61", "studenthandraise", "61")
        idle()
        onStage.leave()
        idle()
        assertSame(tutorVideo, student.mLiveSessionViewModel.getTutorVideoTrackLiveData().value)
    }

    /** The class's tutor (user 2), signed in as a student, joins as the room's host and hears its own tracks. */
    @Test
    fun theClassesTutorJoinsAsHostFromTheStudentsSide() {
        val crashes = ArrayList<Throwable>()
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        signIn(2, 1)
        val host = openLiveClass(false).get()
        waitUntil { host.mLiveSessionViewModel.isHost && host.binding?.placeholderView?.visibility == View.GONE }
        idle()
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
