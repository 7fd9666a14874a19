/*
 * Holds the error dialog layout's message text and its primary and secondary buttons. inflate
 * produces a parentless tree, and bind casts the root and resolves the three children, failing on
 * the first one that is absent.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R

/**
 * Binding of layout/dialog_error.xml, written by hand.
 */
class DialogErrorBinding(
    val root: LinearLayout,
    val tvErrorMessage: TextView,
    val btnPrimary: Button,
    val btnSecondary: Button
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): DialogErrorBinding = bind(inflater.inflate(R.layout.dialog_error, null, false))

        /**
         * The root must be a LinearLayout. The cast comes first, so a wrong root type throws
         * before any id is looked up.
         */
        @JvmStatic
        fun bind(view: View): DialogErrorBinding = DialogErrorBinding(
            view as LinearLayout,
            view.findViewById(R.id.tv_error_message)!!,
            view.findViewById(R.id.btn_primary)!!,
            view.findViewById(R.id.btn_secondary)!!
        )
    }
}
