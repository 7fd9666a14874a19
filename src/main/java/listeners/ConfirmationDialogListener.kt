package listeners

/** Confirm (positive button) and cancel (negative button) of a dialogs.ConfirmationDialog. */
interface ConfirmationDialogListener {
    fun onConfirm()
    fun onCancel()
}
