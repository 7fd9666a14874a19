package co.valmera.app.ui.antmedia

import android.Manifest
import android.content.Context
import co.valmera.app.startServer
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import co.valmera.app.waitUntil
import data.DataManager
import hms.HmsSdkHolder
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
        HmsSdkHolder.getHmsSdk()?.leave()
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
}
