/*
 * Shows a title and message from the fragment's arguments in an AlertDialog, and lets callers
 * replace both while it is shown.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import co.valmera.app.R

/** The class's status for the tutor (a title and a message), updated in place as it changes. */
class PollFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // Its only button, given a null listener, just closes the dialog.
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString(TITLE))
            .setMessage(args.getString(MESSAGE))
            .setPositiveButton(R.string.ok, null)
            .create()
    }

    fun updateStatus(message: String, title: String) {
        // Storing the texts as arguments first means a dialog rebuilt by onCreateDialog, such as
        // after recreation, shows the latest ones; setArguments throws once the fragment's state
        // is saved.
        arguments = texts(message, title)
        (dialog as? AlertDialog)?.apply {
            setTitle(title)
            setMessage(message)
        }
    }

    companion object {
        private const val MESSAGE = "message"
        private const val TITLE = "title"

        private fun texts(message: String, title: String) =
            Bundle().apply { putString(MESSAGE, message); putString(TITLE, title) }

        @JvmStatic
        fun newInstance(message: String, title: String) =
            PollFragment().apply { arguments = texts(message, title) }
    }
}
