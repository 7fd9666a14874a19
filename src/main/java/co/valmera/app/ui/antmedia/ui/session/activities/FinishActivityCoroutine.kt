/*
 * Hides the activity's progress view when a binding exists, then always calls refreshUi on the
 * activity.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import androidx.core.view.isGone

class FinishActivityCoroutine(private val activity: LiveSessionActivity) {
    operator fun invoke() {
        activity.binding?.progressView?.isGone = true

        activity.refreshUi()
    }
}
