/*
 * Stand-in for the 100ms SDK's tracks (live.hms.video.media.tracks). No media flows: a local track
 * is its peer's microphone or camera with a mute state and camera settings, and the other SDK
 * instances of the room see it as a remote track that mirrors that state. Muting a local track
 * tells the room (TRACK_MUTED / TRACK_UNMUTED at the other instances).
 */
package live.hms.video.media.tracks

import live.hms.video.media.settings.HMSAudioTrackSettings
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HmsRooms
import org.webrtc.VideoSink
import java.util.UUID

/** source is "regular" for a peer's microphone and camera. */
abstract class HMSTrack internal constructor(val trackId: String, val source: String) {
    abstract val isMute: Boolean
}

abstract class HMSAudioTrack internal constructor(trackId: String, source: String) : HMSTrack(trackId, source)

abstract class HMSVideoTrack internal constructor(trackId: String, source: String) : HMSTrack(trackId, source) {
    private val sinks = LinkedHashSet<VideoSink>()

    fun addSink(sink: VideoSink) {
        sinks += sink
    }

    fun removeSink(sink: VideoSink) {
        sinks -= sink
    }
}

class HMSLocalAudioTrack internal constructor(internal val owner: HMSSDK, val settings: HMSAudioTrackSettings) :
    HMSAudioTrack(UUID.randomUUID().toString(), "regular") {
    private var muted = false
    override val isMute get() = muted

    fun setMute(mute: Boolean) {
        if (mute == muted) return
        muted = mute
        owner.announceMute(this)
    }
}

class HMSLocalVideoTrack internal constructor(internal val owner: HMSSDK, settings: HMSVideoTrackSettings) :
    HMSVideoTrack(UUID.randomUUID().toString(), "regular") {
    private var muted = false
    override val isMute get() = muted

    var settings = settings
        private set

    fun setMute(mute: Boolean) {
        if (mute == muted) return
        muted = mute
        owner.announceMute(this)
    }

    /** Turns to the other camera; the settings report the new facing. */
    fun switchCamera(onAction: HMSActionResultListener) {
        settings = settings.switched()
        HmsRooms.post { onAction.onSuccess() }
    }
}

/** Another instance's microphone; the volume is this listener's own (0 to 10). */
class HMSRemoteAudioTrack internal constructor(internal val origin: HMSLocalAudioTrack) :
    HMSAudioTrack(origin.trackId, origin.source) {
    private var volume = 10.0
    override val isMute get() = origin.isMute

    fun setVolume(volume: Double) {
        this.volume = volume
    }
}

class HMSRemoteVideoTrack internal constructor(internal val origin: HMSLocalVideoTrack) :
    HMSVideoTrack(origin.trackId, origin.source) {
    override val isMute get() = origin.isMute
}
