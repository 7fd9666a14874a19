package livesession

import androidx.appcompat.app.AlertDialog

/** Shows a message in one of the screen's prepared dialogs (see DialogFactory). */
object AlertHelper {
    /** Puts the message in the dialog and shows it, unless it is showing already. */
    @JvmStatic
    fun showMessage(dialog: AlertDialog, message: String) {
        dialog.setMessage(message)
        if (!dialog.isShowing) dialog.show()
    }
}
