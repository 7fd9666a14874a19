/*
 * Does the same as DismissAndExitListener, for OnlineExoPlayerActivity: the positive button
 * dismisses the progress dialog and exits the player, and the negative button does nothing.
 */
package co.valmera.app.ui.common.offline.player

import dialogs.ProgressDialog
import listeners.DialogButtonListener

class OnlineDismissAndExitListener(private val progressDialog: ProgressDialog,
                             private val activity: OnlineExoPlayerActivity
) : DialogButtonListener {
    override fun onPositive() {
        progressDialog.dismiss()
        activity.exitPlayer()
    }
    override fun onNegative() {       }
}
