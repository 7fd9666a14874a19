/*
 * Wraps a single-TextView layout; bind casts view to TextView, which throws when the root is
 * another type.
 */
package databinding

import android.view.View
import android.widget.TextView

/**
 * Binding of layout/layout_student_waiting.xml, written by hand.
 */
class LayoutStudentWaitingBinding(
    val root: TextView
) {
    companion object {
        @JvmStatic
        fun bind(view: View): LayoutStudentWaitingBinding = LayoutStudentWaitingBinding(view as TextView)
    }
}
