package dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import fc.ConfirmationListener
import listeners.ConfirmationDialogListener

/**
 * A question with a negative (left) and a positive (right) button. Either listener form hears the
 * taps; the dialog closes on a tap.
 */
open class ConfirmationDialog : DialogFragment() {
    private var listener: ConfirmationListener? = null

    /** Share of the screen width the dialog takes, or 0 for the platform's width. */
    protected open val widthShare = 0f

    fun setListener(listener: ConfirmationListener) {
        this.listener = listener
    }

    fun setListener(listener: ConfirmationDialogListener) {
        this.listener = object : ConfirmationListener {
            override fun onNegativeClick() = listener.onCancel()
            override fun onPositiveClick() = listener.onConfirm()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString(TITLE))
            .setMessage(args.getString(MESSAGE).takeUnless { it.isNullOrEmpty() })
            .setNegativeButton(args.getString(NEGATIVE)) { _, _ -> listener?.onNegativeClick() }
            .setPositiveButton(args.getString(POSITIVE)) { _, _ -> listener?.onPositiveClick() }
            .create()
    }

    override fun onStart() {
        super.onStart()
        if (widthShare > 0) {
            val width = (resources.displayMetrics.widthPixels * widthShare).toInt()
            dialog?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /** Sets the texts; the builders of this dialog and of its subclasses call it. */
    protected fun setTexts(negative: String, positive: String, title: String, message: String?) {
        arguments = Bundle().apply {
            putString(NEGATIVE, negative)
            putString(POSITIVE, positive)
            putString(TITLE, title)
            putString(MESSAGE, message)
        }
    }

    companion object {
        private const val NEGATIVE = "negative"
        private const val POSITIVE = "positive"
        private const val TITLE = "title"
        private const val MESSAGE = "message"

        @JvmStatic
        fun newInstance(negative: String, positive: String, title: String, message: String?) =
            ConfirmationDialog().apply { setTexts(negative, positive, title, message) }
    }
}
