/*
 * Handles the result of switching the local camera. Errors go to analytics and the log. Success
 * may reapply the sanitized session URL and adjust preview mirroring.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import utils.StringUtils
import logging.AppLogger
import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.sdk.HMSActionResultListener
import hms.HmsSdkHolder
import analytics.AnalyticsErrorCode

class CameraSwitchListener(
    private val activity: LiveSessionActivity,
    private val refreshUrl: Boolean
) : HMSActionResultListener {

    override fun onError(error: HMSException) {
        activity.reportHmsError(error, AnalyticsErrorCode.HMS_ERR_SWITCH_CAMERA)
        AppLogger.log("LiveSessionActivity", "switch Camera error: ${error.message}")
    }

    override fun onSuccess() {
        AppLogger.log("LiveSessionActivity", "switch Camera successFull")

        // This runs only when the creator passed refreshUrl as true; TutorCameraSwitchTask
        // forwards its own flag here.
        if (refreshUrl) activity.applySessionUrl(activity.sessionUrl.let(StringUtils::sanitize))

        val role = activity.mLiveSessionViewModel.getState()
        // Mirroring is touched only while the view model state equals 1.
        if (role == 1) {
            // Facing is compared by enum name. A missing SDK, peer, track or settings gives false,
            // so the preview is mirrored as if front-facing.
            val isFacingBack = HmsSdkHolder.getHmsSdk()?.localPeer?.videoTrack?.settings
                ?.cameraFacing?.name == HMSVideoTrackSettings.CameraFacing.BACK.name
            activity.binding?.localGLSurfaceView?.setMirror(!isFacingBack)
        }
    }
}
