/*
 * Stand-in for the 100ms SDK's HMSChangeTrackStateRequest: a request to mute or unmute one of the
 * listener's tracks. The stand-in room never sends one, as the app asks for none.
 */
package live.hms.video.sdk.models.trackchangerequest

import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSPeer

data class HMSChangeTrackStateRequest(val track: HMSTrack, val requestedBy: HMSPeer?, val mute: Boolean)
