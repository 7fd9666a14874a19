/*
 * Detaches the local surface view from both view model video tracks and clears those tracks. It
 * then releases the view, marks rendering stopped and tells the activity the view is disposed.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import utils.StringUtils

class WebRtcViewDisposeTask(
    private val activity: LiveSessionActivity
) {
    fun run() {
        activity.binding?.localGLSurfaceView?.let { view ->
            activity.mLiveSessionViewModel.apply {
                localVideoTrack()?.removeSink(view)
                remoteVideoTrack()?.removeSink(view)
                setLocalVideoTrack(null)
                setRemoteVideoTrack(null)
                view.release()
                setRendering(false)
            }
        }
        activity.binding?.localGLSurfaceView?.let(StringUtils::releaseView)
        activity.onWebRtcViewDisposed()
    }
}
