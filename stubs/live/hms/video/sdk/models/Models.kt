/*
 * Stand-in for the 100ms SDK's models (live.hms.video.sdk.models): the join config, roles, peers,
 * the room with its HLS streaming state, messages, removal notes and role change requests, and the
 * HLS config the app starts a stream with.
 *
 * Each SDK instance sees the room's peers in its own way: its own peer as HMSLocalPeer (isLocal),
 * every other one as HMSRemotePeer, a view of the other instance's local peer, so that name, role,
 * metadata and tracks always read as they stand in the room.
 */
package live.hms.video.sdk.models

import live.hms.video.media.tracks.HMSAudioTrack
import live.hms.video.media.tracks.HMSLocalAudioTrack
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.RoomState

/** authToken names the room and the role (see HMSSDK.join); metadata is the peer's JSON. */
data class HMSConfig @JvmOverloads constructor(
    val userName: String,
    val authToken: String,
    val metadata: String = ""
)

data class HMSRole(val name: String)

abstract class HMSPeer internal constructor() {
    abstract val peerID: String
    abstract val name: String
    /** The user id that the token names. */
    abstract val customerUserID: String
    abstract val hmsRole: HMSRole
    abstract val metadata: String
    abstract val isLocal: Boolean
    abstract val audioTrack: HMSAudioTrack?
    abstract val videoTrack: HMSVideoTrack?
}

class HMSLocalPeer internal constructor(
    override val peerID: String,
    override val name: String,
    override val customerUserID: String,
    role: HMSRole,
    metadata: String
) : HMSPeer() {
    override var hmsRole = role
        internal set
    override var metadata = metadata
        internal set
    override val isLocal get() = true
    override var audioTrack: HMSLocalAudioTrack? = null
        internal set
    override var videoTrack: HMSLocalVideoTrack? = null
        internal set
}

class HMSRemotePeer internal constructor(internal val origin: HMSLocalPeer, private val viewer: HMSSDK) : HMSPeer() {
    override val peerID get() = origin.peerID
    override val name get() = origin.name
    override val customerUserID get() = origin.customerUserID
    override val hmsRole get() = origin.hmsRole
    override val metadata get() = origin.metadata
    override val isLocal get() = false
    override val audioTrack get() = origin.audioTrack?.let { viewer.trackView(it) as HMSRemoteAudioTrack }
    override val videoTrack get() = origin.videoTrack?.let { viewer.trackView(it) as HMSRemoteVideoTrack }
}

/** The room as one SDK instance sees it; name is the room id, as tokens carry no name. */
class HMSRoom internal constructor(internal val state: RoomState, private val viewer: HMSSDK) {
    val roomId get() = state.id
    val name get() = state.id
    val hlsStreamingState get() = state.hls
    val hlsRecordingState get() = state.hlsRecording
    val peerList get() = viewer.peers
}

data class HMSHLSStreamingState(val running: Boolean, val variants: ArrayList<HMSHLSVariant>?)

/** Whether the room's HLS stream is being recorded. */
data class HMSHLSRecordingState(val running: Boolean)

data class HMSHLSVariant(val hlsStreamUrl: String?, val meetingUrl: String?)

data class HMSHLSConfig @JvmOverloads constructor(
    val meetingURLVariants: List<HMSHLSMeetingURLVariant>? = null,
    val hlsRecordingConfig: HMSHlsRecordingConfig? = null
)

data class HMSHLSMeetingURLVariant @JvmOverloads constructor(val meetingUrl: String, val metadata: String = "")

data class HMSHlsRecordingConfig(val singleFilePerLayer: Boolean = false, val videoOnDemand: Boolean = false)

/** sender is the sending peer as the receiving instance sees it. */
data class HMSMessage(val message: String, val type: String, val sender: HMSPeer?)

/** peerWhoRemoved is the peer that removed this one or ended the room. */
data class HMSRemovedFromRoom(val reason: String, val peerWhoRemoved: HMSPeer?, val roomWasEnded: Boolean)

data class HMSRoleChangeRequest(val requestedBy: HMSPeer?, val suggestedRole: HMSRole)
