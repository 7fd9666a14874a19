package co.valmera.app.ui.antmedia

import android.Manifest
import android.content.Context
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import co.valmera.app.startServer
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
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.AppServer

/*
 * What the live session's tests share: signing in, opening class 1's screen, and the other peers of
 * its room (live-1) driven on the 100ms stand-in itself, since one process holds one screen's SDK.
 */

private val app get() = RuntimeEnvironment.getApplication()

private val rawPeers = ArrayList<HMSSDK>()

/** Signs the app in as the user, with the role (1 a student, 3 a tutor). */
fun signIn(userId: Int, role: Int) {
    app.getSharedPreferences(DataManager.PREFERENCES, Context.MODE_PRIVATE).edit()
        .putInt(DataManager.KEY_USER_ID, userId).putInt(DataManager.KEY_USER_ROLE, role).commit()
}

/** Class 1's screen, opened with the extras that createIntent writes. */
fun openLiveClass(tutor: Boolean, newServices: Boolean = false): ActivityController<LiveSessionActivity> =
    Robolectric.buildActivity(LiveSessionActivity::class.java,
        LiveSessionActivity.createIntent(app, tutor, "1", false, whoCalledMe = "test", isAgora = 1, shouldUseNewServices = newServices)).setup()

/** An action whose outcome the test doesn't need. */
val ignored = object : HMSActionResultListener {
    override fun onSuccess() {}
    override fun onError(error: HMSException) {}
}

/**
 * Another peer of class 1's room, as the user with the role and the join metadata: it runs onJoin
 * once joined and keeps the messages it hears in received.
 */
fun rawPeer(name: String, role: String, userId: String, metadata: String = "",
            received: MutableList<HMSMessage> = ArrayList(), onJoin: (HMSSDK) -> Unit = {}): HMSSDK {
    val sdk = HMSSDK.Builder(app).build().also(rawPeers::add)
    val payload = Base64.getUrlEncoder().encodeToString("""{"room_id":"live-1","role":"$role","user_id":"$userId"}""".toByteArray())
    sdk.join(HMSConfig(name, "h.$payload.s", metadata), object : HMSUpdateListener {
        override fun onJoin(room: HMSRoom) = onJoin(sdk)
        override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) {}
        override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) {}
        override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) {}
        override fun onMessageReceived(message: HMSMessage) { received += message }
        override fun onError(error: HMSException) {}
        override fun onRoleChangeRequest(request: HMSRoleChangeRequest) {}
    })
    return sdk
}

/** Class 1's tutor (user 2) streaming in the room, and the class started at the server. */
fun streamingTutor(server: AppServer, metadata: String = "", received: MutableList<HMSMessage> = ArrayList()): HMSSDK {
    val tutor = rawPeer("Tutor 2", "tutor", "2", metadata, received) { it.startHLSStreaming(null, ignored) }
    waitUntil { tutor.room?.hlsStreamingState?.running == true }
    server.liveSessions[0].startedAt = System.currentTimeMillis()
    return tutor
}

/**
 * Each test's app server, with the camera and microphone granted unless cameraAndMicrophone is
 * false; after the test the raw peers leave, the screen's SDK goes and the server stops.
 */
class LiveClassRule(private val cameraAndMicrophone: Boolean = true) : ExternalResource() {
    lateinit var server: AppServer
        private set

    override fun before() {
        server = startServer()
        if (cameraAndMicrophone) shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

    override fun after() {
        rawPeers.forEach { it.leave() }
        rawPeers.clear()
        HmsSdkHolder.release()
        server.stop()
    }
}
