/*
 * Stand-in for the 100ms SDK's update kinds (live.hms.video.sdk.models.enums) that its listener
 * callbacks carry.
 */
package live.hms.video.sdk.models.enums

enum class HMSPeerUpdate { PEER_JOINED, PEER_LEFT, METADATA_CHANGED, ROLE_CHANGED }

enum class HMSTrackUpdate { TRACK_ADDED, TRACK_REMOVED, TRACK_MUTED, TRACK_UNMUTED }

enum class HMSRoomUpdate { HLS_STREAMING_STATE_UPDATED }
