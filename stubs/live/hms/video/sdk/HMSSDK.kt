/*
 * Stand-in for the 100ms SDK's HMSSDK (live.hms.video.sdk), which no registry here serves: the
 * members the live session calls, over an in-process room instead of the conferencing service.
 * The SDK instances of one JVM that join with tokens for the same room id share one room
 * (HmsRooms), and joins, leaves, roles, metadata, tracks, messages, session-store keys and the HLS
 * streaming state reach the other instances' listeners on the main thread, as the service would
 * call them back; so do the device's network loss and return (onReconnecting, onReconnected). No
 * media flows and nothing goes over the network.
 */
package live.hms.video.sdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import live.hms.video.connection.stats.HMSStatsObserver
import live.hms.video.media.settings.HMSAudioTrackSettings
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.tracks.HMSLocalAudioTrack
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSHLSRecordingState
import live.hms.video.sdk.models.HMSHLSStreamingState
import live.hms.video.sdk.models.HMSHLSVariant
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRemotePeer
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRole
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sessionstore.HmsSessionStore
import java.util.UUID

class HMSSDK private constructor(private val trackSettings: HMSTrackSettings, private val context: Context) {

    class Builder(private val context: Context) {
        private var trackSettings = HMSTrackSettings.Builder().build()

        fun setTrackSettings(settings: HMSTrackSettings) = apply { trackSettings = settings }
        fun build() = HMSSDK(trackSettings, context)
    }

    private var listener: HMSUpdateListener? = null
    private var statsObserver: HMSStatsObserver? = null
    private val remotePeers = HashMap<String, HMSRemotePeer>()
    private val remoteTracks = HashMap<HMSTrack, HMSTrack>()
    private var networkWatch: ConnectivityManager.NetworkCallback? = null
    internal var joinedRoom: RoomState? = null
        private set

    /** This instance's peer while it is in a room. */
    var localPeer: HMSLocalPeer? = null
        private set
    var room: HMSRoom? = null
        private set

    /** The room's peers as this instance sees them, in join order; empty outside a room. */
    val peers: List<HMSPeer>
        @JvmName("peerList") get() = joinedRoom?.members?.mapNotNull { it.localPeer?.let(::viewOf) } ?: emptyList()

    fun getPeers() = peers

    @get:JvmName("sessionStoreOf")
    val sessionStore = HmsSessionStore(this)

    fun getSessionStore() = sessionStore

    /**
     * Joins the room that the token names (HmsToken), as the token's role and user id, with the
     * config's user name and metadata. The joiner hears onJoin, then PEER_JOINED and TRACK_ADDED
     * for the peers already there, TRACK_ADDED for its own tracks (if its role publishes),
     * onSessionStoreAvailable and, while HLS runs, HLS_STREAMING_STATE_UPDATED; the others hear
     * PEER_JOINED and TRACK_ADDED for the joiner. A token that names no room or role is onError.
     */
    fun join(config: HMSConfig, hmsUpdateListener: HMSUpdateListener) {
        val token = HmsToken.read(config.authToken)
        if (token == null) {
            val error = HmsRooms.badToken()
            HmsRooms.post { hmsUpdateListener.onError(error) }
            return
        }
        synchronized(HmsRooms) {
            detach()
            val peer = HMSLocalPeer(
                UUID.randomUUID().toString(), config.userName, token.userId ?: config.userName,
                HMSRole(token.role), config.metadata
            )
            localPeer = peer
            publish(peer)
            listener = hmsUpdateListener
            val state = HmsRooms.open(token.roomId)
            val others = state.members.toList()
            state.members += this
            joinedRoom = state
            val joined = HMSRoom(state, this)
            room = joined
            tell { it.onJoin(joined) }
            watchNetwork()
            others.forEach { other ->
                val otherPeer = other.localPeer ?: return@forEach
                peerUpdate(HMSPeerUpdate.PEER_JOINED, otherPeer)
                tracksOf(otherPeer).forEach { trackUpdate(HMSTrackUpdate.TRACK_ADDED, it, otherPeer) }
            }
            tracksOf(peer).forEach { trackUpdate(HMSTrackUpdate.TRACK_ADDED, it, peer) }
            tell { it.onSessionStoreAvailable(sessionStore) }
            if (state.hls.running) tell { it.onRoomUpdate(HMSRoomUpdate.HLS_STREAMING_STATE_UPDATED, joined) }
            others.forEach { other ->
                other.peerUpdate(HMSPeerUpdate.PEER_JOINED, peer)
                tracksOf(peer).forEach { other.trackUpdate(HMSTrackUpdate.TRACK_ADDED, it, peer) }
            }
        }
    }

    /** Leaves the room: the others hear TRACK_REMOVED for this peer's tracks and PEER_LEFT. */
    @JvmOverloads
    fun leave(hmsActionResultListener: HMSActionResultListener? = null) {
        synchronized(HmsRooms) { detach() }
        HmsRooms.succeed(hmsActionResultListener)
    }

    /** The others hear onMessageReceived with this message, of this type, from this peer. */
    fun sendBroadcastMessage(message: String, type: String, hmsMessageResultListener: HMSMessageResultListener) {
        synchronized(HmsRooms) {
            val state = joinedRoom
            val peer = localPeer
            if (state == null || peer == null) {
                val error = HmsRooms.notInRoom("sendBroadcastMessage")
                HmsRooms.post { hmsMessageResultListener.onError(error) }
                return
            }
            others(state).forEach { other ->
                val received = HMSMessage(message, type, other.viewOf(peer))
                other.tell { it.onMessageReceived(received) }
            }
            val sent = HMSMessage(message, type, peer)
            HmsRooms.post { hmsMessageResultListener.onSuccess(sent) }
        }
    }

    /** Replaces this peer's metadata; the others hear METADATA_CHANGED. */
    fun changeMetadata(metadata: String, hmsActionResultListener: HMSActionResultListener) {
        synchronized(HmsRooms) {
            val state = joinedRoom
            val peer = localPeer
            if (state == null || peer == null) return HmsRooms.fail(hmsActionResultListener, "changeMetadata")
            peer.metadata = metadata
            others(state).forEach { it.peerUpdate(HMSPeerUpdate.METADATA_CHANGED, peer) }
        }
        HmsRooms.succeed(hmsActionResultListener)
    }

    /**
     * With force, moves the peer to the role at once: every instance hears ROLE_CHANGED, then
     * TRACK_REMOVED / TRACK_ADDED as the new role publishes less or more. Without force, the peer
     * hears onRoleChangeRequest.
     */
    fun changeRoleOfPeer(forPeer: HMSPeer, toRole: HMSRole, force: Boolean, hmsActionResultListener: HMSActionResultListener) {
        synchronized(HmsRooms) {
            val me = localPeer
            val target = memberOf(forPeer)
            if (me == null || target == null) return HmsRooms.fail(hmsActionResultListener, "changeRoleOfPeer")
            if (force) {
                target.takeRole(toRole)
            } else {
                val request = HMSRoleChangeRequest(target.viewOf(me), toRole)
                target.tell { it.onRoleChangeRequest(request) }
            }
        }
        HmsRooms.succeed(hmsActionResultListener)
    }

    /** The peer hears onRemovedFromRoom and is out of the room; the others hear it leave. */
    fun removePeerRequest(peerToBeRemoved: HMSPeer, reason: String, hmsActionResultListener: HMSActionResultListener) {
        synchronized(HmsRooms) {
            val me = localPeer
            val target = memberOf(peerToBeRemoved)
            if (me == null || target == null) return HmsRooms.fail(hmsActionResultListener, "removePeerRequest")
            target.removedBy(me, reason, false)
        }
        HmsRooms.succeed(hmsActionResultListener)
    }

    /** Every other peer hears onRemovedFromRoom (roomWasEnded), this one leaves; the room ends. */
    fun endRoom(reason: String, lock: Boolean, hmsActionResultListener: HMSActionResultListener) {
        synchronized(HmsRooms) {
            val state = joinedRoom
            val me = localPeer
            if (state == null || me == null) return HmsRooms.fail(hmsActionResultListener, "endRoom")
            others(state).forEach { it.removedBy(me, reason, true) }
            detach()
        }
        HmsRooms.succeed(hmsActionResultListener)
    }

    /**
     * Starts the room's HLS stream, one variant at HmsRooms.hlsUrl, recorded when the config has a
     * recording config; every instance hears HLS_STREAMING_STATE_UPDATED. A stream already running
     * is left as it is.
     */
    fun startHLSStreaming(config: HMSHLSConfig?, hmsActionResultListener: HMSActionResultListener) {
        synchronized(HmsRooms) {
            val state = joinedRoom ?: return HmsRooms.fail(hmsActionResultListener, "startHLSStreaming")
            if (!state.hls.running) {
                val meetingUrl = config?.meetingURLVariants?.firstOrNull()?.meetingUrl
                state.hlsRecording = HMSHLSRecordingState(config?.hlsRecordingConfig != null)
                setHls(state, HMSHLSStreamingState(true, arrayListOf(HMSHLSVariant(HmsRooms.hlsUrl(state.id), meetingUrl))))
            }
        }
        HmsRooms.succeed(hmsActionResultListener)
    }

    /** Stops the room's HLS stream and its recording; every instance hears HLS_STREAMING_STATE_UPDATED. */
    @JvmOverloads
    fun stopHLSStreaming(config: HMSHLSConfig? = null, hmsActionResultListener: HMSActionResultListener? = null) {
        synchronized(HmsRooms) {
            val state = joinedRoom ?: return HmsRooms.fail(hmsActionResultListener, "stopHLSStreaming")
            state.hlsRecording = HMSHLSRecordingState(false)
            if (state.hls.running) setHls(state, HMSHLSStreamingState(false, arrayListOf()))
        }
        HmsRooms.succeed(hmsActionResultListener)
    }

    /** The same, for the caller that names the room by its id: an instance stops its own room. */
    fun stopHLSStreaming(roomId: String?, hmsActionResultListener: HMSActionResultListener?) =
        stopHLSStreaming(null as HMSHLSConfig?, hmsActionResultListener)

    /** The observer is held; no media flows, so it hears no report. */
    fun addRtcStatsObserver(observer: HMSStatsObserver) {
        statsObserver = observer
    }

    fun removeRtcStatsObserver() {
        statsObserver = null
    }

    internal fun viewOf(peer: HMSLocalPeer): HMSPeer =
        if (peer === localPeer) peer else remotePeers.getOrPut(peer.peerID) { HMSRemotePeer(peer, this) }

    /** A track as this instance sees it: its own tracks as they are, the others' as remote tracks. */
    internal fun trackView(track: HMSTrack): HMSTrack = when {
        track is HMSLocalAudioTrack && track.owner !== this -> remoteTracks.getOrPut(track) { HMSRemoteAudioTrack(track) }
        track is HMSLocalVideoTrack && track.owner !== this -> remoteTracks.getOrPut(track) { HMSRemoteVideoTrack(track) }
        else -> track
    }

    /** A local track's new mute state: the others hear TRACK_MUTED or TRACK_UNMUTED. */
    internal fun announceMute(track: HMSTrack) {
        synchronized(HmsRooms) {
            val peer = localPeer ?: return
            val type = if (track.isMute) HMSTrackUpdate.TRACK_MUTED else HMSTrackUpdate.TRACK_UNMUTED
            others(joinedRoom ?: return).forEach { it.trackUpdate(type, track, peer) }
        }
    }

    private fun others(state: RoomState) = state.members.filter { it !== this }

    private fun memberOf(peer: HMSPeer): HMSSDK? {
        val origin = (peer as? HMSRemotePeer)?.origin ?: peer
        return joinedRoom?.members?.find { it.localPeer === origin }
    }

    private fun tracksOf(peer: HMSLocalPeer): List<HMSTrack> = listOfNotNull(peer.audioTrack, peer.videoTrack)

    /** Gives the peer the tracks its role publishes (HmsRooms.media), keeping those it has. */
    private fun publish(peer: HMSLocalPeer) {
        val (audio, video) = HmsRooms.media(peer.hmsRole.name)
        peer.audioTrack = if (audio) {
            peer.audioTrack ?: HMSLocalAudioTrack(this, trackSettings.audio ?: HMSAudioTrackSettings.Builder().build())
        } else null
        peer.videoTrack = if (video) {
            peer.videoTrack ?: HMSLocalVideoTrack(this, trackSettings.video ?: HMSVideoTrackSettings.Builder().build())
        } else null
    }

    private fun takeRole(role: HMSRole) {
        val state = joinedRoom ?: return
        val peer = localPeer ?: return
        val before = tracksOf(peer)
        peer.hmsRole = role
        publish(peer)
        val after = tracksOf(peer)
        state.members.forEach { member ->
            member.peerUpdate(HMSPeerUpdate.ROLE_CHANGED, peer)
            before.filter { it !in after }.forEach { member.trackUpdate(HMSTrackUpdate.TRACK_REMOVED, it, peer) }
            after.filter { it !in before }.forEach { member.trackUpdate(HMSTrackUpdate.TRACK_ADDED, it, peer) }
        }
    }

    internal fun removedBy(by: HMSLocalPeer?, reason: String, roomWasEnded: Boolean) {
        val removedListener = listener ?: return
        val notification = HMSRemovedFromRoom(reason, by?.let(::viewOf), roomWasEnded)
        detach()
        HmsRooms.post { removedListener.onRemovedFromRoom(notification) }
    }

    private fun setHls(state: RoomState, hls: HMSHLSStreamingState) {
        state.hls = hls
        state.members.forEach { member ->
            val memberRoom = member.room ?: return@forEach
            member.tell { it.onRoomUpdate(HMSRoomUpdate.HLS_STREAMING_STATE_UPDATED, memberRoom) }
        }
    }

    /** Takes this instance out of its room, if any; the others hear it leave, it hears no more. */
    private fun detach() {
        val state = joinedRoom ?: return
        val peer = localPeer
        state.members -= this
        state.keyListeners.removeAll { it.owner === this }
        if (peer != null) {
            state.members.forEach { other ->
                tracksOf(peer).forEach { other.trackUpdate(HMSTrackUpdate.TRACK_REMOVED, it, peer) }
                other.peerUpdate(HMSPeerUpdate.PEER_LEFT, peer)
            }
        }
        HmsRooms.closeIfEmpty(state)
        networkWatch?.let(connectivity()::unregisterNetworkCallback)
        networkWatch = null
        joinedRoom = null
        room = null
        localPeer = null
        listener = null
        remotePeers.clear()
        remoteTracks.clear()
    }

    private fun connectivity() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * The service's side of the device's network while in the room: its loss is onReconnecting
     * (the websocket's disconnection, 1003); once it is back, onReconnected follows a moment later.
     */
    private fun watchNetwork() {
        val callback = object : ConnectivityManager.NetworkCallback() {
            private var lost = false

            override fun onLost(network: Network) {
                lost = true
                val error = HmsRooms.disconnected()
                tell { it.onReconnecting(error) }
            }

            override fun onAvailable(network: Network) {
                if (!lost) return
                lost = false
                HmsRooms.post(HmsRooms.RECONNECT_MS) { listener?.onReconnected() }
            }
        }
        connectivity().registerDefaultNetworkCallback(callback)
        networkWatch = callback
    }

    private fun peerUpdate(type: HMSPeerUpdate, peer: HMSLocalPeer) {
        val view = viewOf(peer)
        tell { it.onPeerUpdate(type, view) }
    }

    private fun trackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSLocalPeer) {
        val trackView = trackView(track)
        val view = viewOf(peer)
        tell { it.onTrackUpdate(type, trackView, view) }
    }

    /** Calls this instance's listener on the main thread, if it is still in the room by then. */
    private fun tell(call: (HMSUpdateListener) -> Unit) {
        HmsRooms.post { listener?.let(call) }
    }
}
