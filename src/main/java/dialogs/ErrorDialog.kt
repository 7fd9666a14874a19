package dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.annotation.DrawableRes
import androidx.core.view.isVisible
import databinding.DialogErrorBinding

/**
 * Shows an error with a primary button and, when secondaryText is given, a secondary one. A button
 * dismisses the dialog, then tells listener which one was pressed, with requestCode. The live
 * session's form adds a title and an icon over the message, and hears the buttons as positive and
 * negative.
 */
class ErrorDialog(
    context: Context,
    private val requestCode: Int,
    private val message: String,
    private val primaryText: String,
    private val secondaryText: String?,
    private val listener: Listener
) : Dialog(context) {

    private var iconRes = 0

    constructor(
        context: Context,
        type: Int,
        @DrawableRes iconRes: Int,
        message: String,
        title: String,
        buttonText: String,
        listener: ButtonListener,
        showSecondary: Boolean,
        secondaryText: String
    ) : this(context, type, message, buttonText, secondaryText.takeIf { showSecondary }, object : Listener {
        override fun onPrimaryClick(requestCode: Int) = listener.onPositiveClick(requestCode)
        override fun onSecondaryClick(requestCode: Int) = listener.onNegativeClick(requestCode)
    }) {
        this.iconRes = iconRes
        setTitle(title)
    }

    interface Listener {
        fun onPrimaryClick(requestCode: Int)
        fun onSecondaryClick(requestCode: Int)
    }

    interface ButtonListener {
        fun onPositiveClick(type: Int)
        fun onNegativeClick(type: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DialogErrorBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.tvErrorMessage.text = message
        binding.tvErrorMessage.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0)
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
