/*
 * Stand-in for the 100ms SDK's connection statistics (live.hms.video.connection.stats): the
 * observer the app registers and the reports it would receive. No media flows in the stand-in
 * room, so no report is ever made.
 */
package live.hms.video.connection.stats

import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSPeer

data class HMSLocalAudioStats(val roundTripTime: Double?, val bytesSent: Long?, val bitrate: Double?)

data class HMSLocalVideoStats(
    val roundTripTime: Double?,
    val bytesSent: Long?,
    val bitrate: Double?,
    val frameRate: Double?
)

data class HMSRemoteAudioStats(val jitter: Double?, val bytesReceived: Long?, val bitrate: Double?, val packetsLost: Int?)

data class HMSRemoteVideoStats(
    val jitter: Double?,
    val bytesReceived: Long?,
    val bitrate: Double?,
    val packetsLost: Int?,
    val frameRate: Double?
)

data class HMSRTCStatsReport(val bytesSent: Long?, val bytesReceived: Long?, val packetLoss: Double?)

interface HMSStatsObserver {
    fun onLocalAudioStats(audioStats: HMSLocalAudioStats, track: HMSTrack?, peer: HMSPeer?)
    fun onLocalVideoStats(videoStats: List<HMSLocalVideoStats>, track: HMSTrack?, peer: HMSPeer?)
    fun onRTCStats(rtcStats: HMSRTCStatsReport)
    fun onRemoteAudioStats(audioStats: HMSRemoteAudioStats, track: HMSTrack?, peer: HMSPeer?)
    fun onRemoteVideoStats(videoStats: HMSRemoteVideoStats, track: HMSTrack?, peer: HMSPeer?)
}
