/*
 * Dialog listener whose positive button dismisses the progress dialog and exits the player; the
 * negative button does nothing.
 */
package co.valmera.app.ui.common.offline.player

import dialogs.ProgressDialog
import listeners.DialogButtonListener

class DismissAndExitListener(private val progressDialog: ProgressDialog,
                             private val activity: ExoPlayerActivity
) : DialogButtonListener {
    override fun onPositive() {
        progressDialog.dismiss()
        activity.exitPlayer()
    }
    override fun onNegative() {       }
}
