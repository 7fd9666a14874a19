package ec

import dialogs.ConfirmationDialog
import fc.ConfirmationListener

/** A yes/no question: ConfirmationDialog with the message as its title and an optional line below. */
open class ConfirmDialog : ConfirmationDialog() {

    /** No is the negative button, yes the positive one. */
    abstract class Listener : ConfirmationListener {
        abstract fun onClickOfNo()
        abstract fun onClickOfYes()
        override fun onNegativeClick() = onClickOfNo()
        override fun onPositiveClick() = onClickOfYes()
    }

    companion object {
        @JvmStatic
        fun create(negative: String, positive: String, message: String, subMessage: String?) =
            ConfirmDialog().apply { setTexts(negative, positive, message, subMessage) }
    }
}
