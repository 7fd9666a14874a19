package co.valmera.app.ui.antmedia.ui.session.activities

import kotlinx.coroutines.CoroutineScope

/**
 * Launched when a student's existing session has loaded: leads the student on into the room.
 */
class ExistingSessionRedirectCoroutine(
    private val activity: LiveSessionActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.joinHmsSession()
}
