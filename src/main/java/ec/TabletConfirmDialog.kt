package ec

/** ConfirmDialog sized for a tablet: half the screen wide. */
class TabletConfirmDialog : ConfirmDialog() {
    override val widthShare = 0.5f

    companion object {
        @JvmStatic
        fun create(negative: String, positive: String, message: String, subMessage: String?) =
            TabletConfirmDialog().apply { setTexts(negative, positive, message, subMessage) }
    }
}
