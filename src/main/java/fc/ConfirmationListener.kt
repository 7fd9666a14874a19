package fc

/** The two buttons of a dialogs.ConfirmationDialog. */
interface ConfirmationListener {
    fun onNegativeClick()
    fun onPositiveClick()
}
