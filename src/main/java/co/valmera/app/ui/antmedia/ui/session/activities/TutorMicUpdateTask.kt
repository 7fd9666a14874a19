package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R

class TutorMicUpdateTask(
    private val activity: LiveSessionActivity,
    private val isMicOn: Boolean
) {
    fun run() {
        // The tutor's mic status in the player controls: the mic icon while it is on, the crossed
        // one while it is off. Nothing changes without a binding.
        activity.binding?.controls?.ivMicStatus?.apply {
            setImageResource(if (isMicOn) R.drawable.ic_new_mic else R.drawable.ic_new_mic_off)
            isEnabled = isMicOn
        }
    }
}
