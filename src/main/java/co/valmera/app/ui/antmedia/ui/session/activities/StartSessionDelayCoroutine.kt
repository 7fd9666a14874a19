/*
 * Asks the view model to refresh the session, then suspends for five seconds before returning.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import kotlinx.coroutines.delay

class StartSessionDelayCoroutine(private val activity: LiveSessionActivity) {
    suspend operator fun invoke() {
        activity.mLiveSessionViewModel.refreshSession()

        delay(5_000)


    }
}
