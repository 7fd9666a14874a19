/*
 * Shows a one-button notice. Its title, and whether it has a message at all, depend on a flag that
 * newInstance stores in the arguments; OK only closes it.
 */
package o8

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import co.valmera.app.R

/** Tells that the class's time is over (true) or about to be (false). */
class LiveClassTimeOverDialog : DialogFragment() {

    /** The screen that shows the dialog. */
    interface Callback

    private var callback: Callback? = null

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireArguments fails unless the dialog came from newInstance.
        val over = requireArguments().getBoolean(TIME_OVER)
        return AlertDialog.Builder(requireContext())
            .setTitle(if (over) R.string.live_class_ended else R.string.live_class_end)
            .setMessage(if (over) getString(R.string.time_exceed_warning) else null)
            .setPositiveButton(R.string.ok, null)
            .create()
    }

    companion object {
        const val TAG = "LiveClassTimeOverDialog"
        private const val TIME_OVER = "time_over"

        @JvmStatic
        fun newInstance(isTimeOver: Boolean?) = LiveClassTimeOverDialog().apply {
            // A null isTimeOver counts as false, so the dialog then shows the about-to-end title
            // with no message.
            arguments = Bundle().apply { putBoolean(TIME_OVER, isTimeOver == true) }
        }
    }
}
