/*
 * Stand-in for the 100ms SDK's listener interfaces (live.hms.video.sdk): the room's callbacks, and
 * the results of single actions and of sent messages. The stand-in room calls them all on the main
 * thread.
 */
package live.hms.video.sdk

import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest
import live.hms.video.sessionstore.HmsSessionStore

interface HMSUpdateListener {
    fun onJoin(room: HMSRoom)
    fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer)
    fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom)
    fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer)
    fun onMessageReceived(message: HMSMessage)
    fun onError(error: HMSException)
    fun onRoleChangeRequest(request: HMSRoleChangeRequest)
    fun onChangeTrackStateRequest(details: HMSChangeTrackStateRequest) {}
    fun onReconnecting(error: HMSException) {}
    fun onReconnected() {}
    fun onPermissionsRequested(permissions: List<String>) {}
    fun onRemovedFromRoom(notification: HMSRemovedFromRoom) {}
    fun onSessionStoreAvailable(sessionStore: HmsSessionStore) {}
}

interface HMSActionResultListener {
    fun onSuccess()
    fun onError(error: HMSException)
}

interface HMSMessageResultListener {
    fun onSuccess(hmsMessage: HMSMessage)
    fun onError(error: HMSException)
}
