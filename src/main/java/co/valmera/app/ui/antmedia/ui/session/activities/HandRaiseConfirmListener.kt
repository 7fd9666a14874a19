package co.valmera.app.ui.antmedia.ui.session.activities

import dialogs.ConfirmationDialog
import fc.ConfirmationListener

/**
 * The buttons of the hand-raise confirmation: OK raises the hand, cancel does not; either closes
 * the dialog.
 */
class HandRaiseConfirmListener(
    private val dialog: ConfirmationDialog,
    private val activity: LiveSessionActivity
) : ConfirmationListener {
    override fun onNegativeClick() {
        dialog.dismiss()
    }

    override fun onPositiveClick() {
        dialog.dismiss()
        activity.raiseHand()
    }
}
