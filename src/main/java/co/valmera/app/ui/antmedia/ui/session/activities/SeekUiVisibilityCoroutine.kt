/*
 * Gives the seek controls and the seek bar the same visibility, derived from visible. Nothing
 * happens when binding or controls is null.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import extensions.visibility

class SeekUiVisibilityCoroutine(
    private val activity: LiveSessionActivity,
    private val visible: Boolean,

    ) {
    operator fun invoke() {
        activity.binding?.controls?.run {
            seekControls.visibility = visible.visibility()
            seekBar.visibility = visible.visibility()
        }
    }
}
