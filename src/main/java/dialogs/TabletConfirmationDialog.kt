package dialogs

/** ConfirmationDialog sized for a tablet: half the screen wide. */
class TabletConfirmationDialog : ConfirmationDialog() {
    override val widthShare = 0.5f

    companion object {
        @JvmStatic
        fun newInstance(negative: String, positive: String, title: String, message: String?) =
            TabletConfirmationDialog().apply { setTexts(negative, positive, title, message) }
    }
}
