/*
 * Requests a switch of the local HMS camera, with CameraSwitchListener receiving the result, then
 * updates the tutor camera UI. If the SDK, peer or track is absent, only the UI update happens.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import hms.HmsSdkHolder

class TutorCameraSwitchTask(
    private val activity: LiveSessionActivity,
    private val refreshUrl: Boolean
) {
    fun run() {
        HmsSdkHolder.getHmsSdk()?.localPeer?.videoTrack?.switchCamera(
            CameraSwitchListener(activity, refreshUrl)
        )
        activity.updateTutorCameraUi()
    }
}
