/*
 * Shows a progress dialog that can't be cancelled. newInstance stores the title and message in the
 * fragment's arguments, and onCreateDialog reads them back into an alert dialog that holds a
 * spinner.
 */
package sessiondialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/** A spinner with a title and an optional message, which only its owner closes. */
class LoaderDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireArguments throws when there are no arguments, so create the fragment through
        // newInstance. Arguments kept in a Bundle survive the fragment being recreated.
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString(TITLE))
            .setMessage(args.getString(MESSAGE).takeUnless { it.isNullOrEmpty() })
            .setView(ProgressBar(requireContext()))
            .create()
    }

    companion object {
        private const val TITLE = "title"
        private const val MESSAGE = "message"

        @JvmStatic
        fun newInstance(title: String, message: String) = LoaderDialogFragment().apply {
            isCancelable = false
            arguments = Bundle().apply { putString(TITLE, title); putString(MESSAGE, message) }
        }
    }
}
