/*
 * Holds the progress dialog layout's message text and its positive and negative buttons. inflate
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
 * Binding of layout/dialog_progress.xml, written by hand.
 */
class DialogProgressBinding(
    val root: LinearLayout,
    val tvMessage: TextView,
    val btnPositive: Button,
    val btnNegative: Button
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): DialogProgressBinding = bind(inflater.inflate(R.layout.dialog_progress, null, false))

        /**
         * The root must be a LinearLayout. The cast comes first, so a wrong root type throws
         * before any id is looked up.
         */
        @JvmStatic
        fun bind(view: View): DialogProgressBinding = DialogProgressBinding(
            view as LinearLayout,
            view.findViewById(R.id.tv_message)!!,
            view.findViewById(R.id.btn_positive)!!,
            view.findViewById(R.id.btn_negative)!!
        )
    }
}
