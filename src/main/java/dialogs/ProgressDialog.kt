package dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.core.view.isVisible
import databinding.DialogProgressBinding
import listeners.DialogButtonListener

/**
 * A dialog that holds up the screen until the user picks one of its buttons: a message, a positive
 * button and, when negativeText is given, a negative one. The buttons report to listener and leave
 * the dialog open, so the listener, which gets the dialog, dismisses it when it is done.
 */
class ProgressDialog(
    context: Context,
    private val message: String,
    private val positiveText: String,
    private val negativeText: String?
) : Dialog(context) {
    var listener: DialogButtonListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DialogProgressBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setCancelable(false)
        binding.tvMessage.text = message
        binding.btnPositive.text = positiveText
        binding.btnPositive.setOnClickListener { listener?.onPositive() }
        binding.btnNegative.isVisible = negativeText != null
        binding.btnNegative.text = negativeText
        binding.btnNegative.setOnClickListener { listener?.onNegative() }
    }
}
