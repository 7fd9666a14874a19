package co.valmera.app.ui.antmedia.ui.session.activities

import kotlinx.coroutines.CoroutineScope

/**
 * Launched by showPoll once the poll is stored: the poll shows with its results at zero, one entry
 * per option, until the tutor's arrive; a live poll (isAutoSubmit) also opens the polls tab.
 */
class PollResultCoroutine(
    private val isAutoSubmit: Boolean,
    private val activity: LiveSessionActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.setPollResult(ArrayList())
        if (isAutoSubmit) activity.selectPollTab()
    }
}
