package listeners

/**
 * The two buttons of a dialog such as dialogs.ProgressDialog. The dialog stays open: the listener
 * decides whether to dismiss it.
 */
interface DialogButtonListener {
    fun onPositive()
    fun onNegative()
}
