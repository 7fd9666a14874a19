package dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.core.view.isVisible
import databinding.DialogErrorBinding

/**
 * Shows an error with a primary button and, when secondaryText is given, a secondary one. A button
 * dismisses the dialog, then tells listener which one was pressed, with requestCode.
 */
class ErrorDialog(
    context: Context,
    private val requestCode: Int,
    private val message: String,
    private val primaryText: String,
    private val secondaryText: String?,
    private val listener: Listener
) : Dialog(context) {

    interface Listener {
        fun onPrimaryClick(requestCode: Int)
        fun onSecondaryClick(requestCode: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DialogErrorBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.tvErrorMessage.text = message
        binding.btnPrimary.text = primaryText
        binding.btnPrimary.setOnClickListener {
            dismiss()
            listener.onPrimaryClick(requestCode)
        }
        binding.btnSecondary.isVisible = secondaryText != null
        binding.btnSecondary.text = secondaryText
        binding.btnSecondary.setOnClickListener {
            dismiss()
            listener.onSecondaryClick(requestCode)
        }
    }
}
