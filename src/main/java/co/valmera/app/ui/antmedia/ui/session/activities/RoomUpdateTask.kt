/*
 * Wraps a single call that asks the activity to refresh its room.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

class RoomUpdateTask(private val activity: LiveSessionActivity) {
    fun run() = activity.refreshRoom()
}
