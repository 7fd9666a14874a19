/*
 * Shows either the seek controls or the live label on the player's control bar. It uses the given
 * position, or the player's current one, and updates the activity's seek lock flag.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.util.Log
import utils.StringUtils

class SeekUiUpdateTask(
    private val activity: LiveSessionActivity,
    private val position: Long?,
    private val showControls: Boolean
) {
    fun run() {
        // Nothing changes unless both the player and the bound controls exist.
        val player = activity.liveExoPlayer ?: return
        val currentPosition = position ?: player.getCurrentPosition()
        val ui = activity.binding?.controls ?: return
        StringUtils.show(ui.tvDuration)
        // Seeking needs the position to be more than 10 s before a known, non-zero duration
        var seekAvailable = currentPosition + 10000L < player.getDuration()
        if (seekAvailable && player.getDuration() == 0L) seekAvailable = false
        // showControls forces seeking on. For example, position 55000 ms against duration 60000 ms
        // gives 65000, which is not below 60000, so seeking would otherwise stay off.
        if (showControls) seekAvailable = true

        ui.seekBar.visibility = StringUtils.toVisibility(seekAvailable)
        ui.liveLabel.visibility = StringUtils.toVisibility(!seekAvailable)
        ui.seekButton.isEnabled = seekAvailable
        ui.seekButton.alpha = if (seekAvailable) 1f else 0.5f
        Log.i("##", "6")
        activity.isSeekLocked = !seekAvailable && !activity.isSeekLocked
    }
}
