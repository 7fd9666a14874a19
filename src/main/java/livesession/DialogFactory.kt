package livesession

import android.content.Context
import androidx.appcompat.app.AlertDialog

/** Builds the screen's message dialogs; AlertHelper gives them their message when they show. */
object DialogFactory {
    /**
     * A dialog that only its buttons close. negativeText -1 leaves the negative button out. Each
     * button runs its action after the dialog closes.
     */
    @JvmStatic
    fun createDialog(
        context: Context,
        positiveText: Int,
        negativeText: Int,
        onPositive: () -> Unit,
        onNegative: () -> Unit
    ): AlertDialog {
        val builder = AlertDialog.Builder(context)
            .setCancelable(false)
            .setPositiveButton(positiveText) { _, _ -> onPositive() }
        if (negativeText != -1) builder.setNegativeButton(negativeText) { _, _ -> onNegative() }
        return builder.create()
    }
}
