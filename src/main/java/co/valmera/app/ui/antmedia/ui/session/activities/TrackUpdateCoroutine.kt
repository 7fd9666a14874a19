/*
 * Applies one HMS track event to the live session screen and its view model. On TRACK_ADDED it
 * resets track state and refreshes the UI. It then sets up host-only views and the tutor surface
 * when needed, and routes the track. Screen-share video goes to the screen LiveData, tutor video
 * to the tutor video LiveData, and tutor audio to the view model. On TRACK_REMOVED it posts null
 * to the matching video LiveData, and it ignores other update kinds. LiveData values are set with
 * postValue, so observers get them later on the main thread.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.util.Log
import androidx.core.view.isGone
import logging.AppLogger
import live.hms.video.media.tracks.HMSAudioTrack
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.enums.HMSTrackUpdate

class TrackUpdateCoroutine(
    private val update: HMSTrackUpdate,
    private val activity: LiveSessionActivity,
    private val track: HMSTrack,
    private val peer: HMSPeer
) {
    operator fun invoke() {
        if (update == HMSTrackUpdate.TRACK_ADDED) {
            // This runs for every added track, before any routing below, whatever its source or
            // peer.
            activity.clearTrackState()

            activity.refreshUi()
            activity.updateTrackVisibility()
            // Only a host selects section 1 and hides the progress and placeholder views here.
            if (activity.mLiveSessionViewModel.isHost) {
                activity.setSectionVisibility(1)
                activity.binding?.progressView?.isGone = true
                activity.binding?.placeholderView?.isGone = true
            }
            // The tutor surface is set up here, before any track is posted to LiveData further
            // down.
            if (!activity.mLiveSessionViewModel.isSurfaceReady()) {
                AppLogger.d("LiveSessionActivity", "initing tutor surfaceview")
                activity.initTutorSurfaceView()
                activity.mLiveSessionViewModel.setSurfaceInitialized(true)
            }
            // Sources are compared as plain strings, and any source other than "screen", "regular"
            // included, takes the else branch.
            if (track.source == "screen") {
                AppLogger.d(
                    "LiveSessionActivity", "onTrackUpdate: TRACK_ADDED: SCREEN: condition check:v: " +
                            "${track is HMSVideoTrack}; a: ${track is HMSAudioTrack}; rv: ${track is HMSRemoteVideoTrack}; ra: ${track is HMSRemoteAudioTrack}; "
                )
                // Screen-share audio tracks are only logged, never stored.
                if (track is HMSVideoTrack) {
                    activity.mLiveSessionViewModel.getScreenTrackLiveData().postValue(track)
                    Log.i("LiveSessionActivity", "onTrackUpdate: adding screen track: 1")
                }
            } else {
                // The role is matched by its exact, case-sensitive name, so tracks from peers with
                // other roles are ignored.
                if (peer.hmsRole.name == "tutor") {
                    if (track is HMSVideoTrack) {
                        AppLogger.d("LiveSessionActivity", "onTrackUpdate: TRACK_ADDED: ${track.source}")
                        activity.mLiveSessionViewModel.getTutorVideoTrackLiveData().postValue(track)
                    }
                }
                // Tutor audio is stored, and a remote one is given the volume currently held in the
                // view model.
                if (peer.hmsRole.name == "tutor" && track is HMSAudioTrack) {
                    // setVolume reaches only remote audio, so a local tutor audio track is stored
                    // with its volume unchanged.
                    activity.mLiveSessionViewModel.setTutorAudioTrack(track)
                    (track as? HMSRemoteAudioTrack)?.setVolume(activity.mLiveSessionViewModel.getVolume())
                }
            }
        } else if (update == HMSTrackUpdate.TRACK_REMOVED) {
            AppLogger.d("LiveSessionActivity", "onTrackUpdate: TRACK_REMOVED; source: ${track.source}")
            // Only video removals clear LiveData, the regular one only for the tutor's track. Audio
            // removals and other sources change nothing here.
            if (track.source == "screen" && track is HMSVideoTrack) {
                // Screen video removal clears the LiveData whatever the peer's role, unlike the
                // regular video branch.
                activity.mLiveSessionViewModel.getScreenTrackLiveData().postValue(null)
            } else if (track.source == "regular" && track is HMSVideoTrack && peer.hmsRole.name == "tutor") {
                activity.mLiveSessionViewModel.getTutorVideoTrackLiveData().postValue(null)

            }
        }
    }
}
