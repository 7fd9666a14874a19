/*
 * Runs StartSessionDelayCoroutine under NonCancellable, so the session refresh and its five-second
 * wait finish even if the caller is cancelled.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class StartSessionResponseCoroutine(private val activity: LiveSessionActivity) {
    suspend operator fun invoke() {
        withContext(NonCancellable) {
            StartSessionDelayCoroutine(activity).invoke()
        }
    }
}
