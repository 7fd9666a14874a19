/*
 * Shows the activity's ExoPlayer view, hides its local GL surface view and calls playerPlay(true)
 * on liveExoPlayer.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import extensions.hide
import extensions.show

class AlertDialogOptionCoroutine(private val activity: LiveSessionActivity) {
    operator fun invoke() {
        activity.binding?.exoPlayerAm?.show()
        activity.binding?.localGLSurfaceView?.hide()
        activity.liveExoPlayer.playerPlay(true)
    }
}
