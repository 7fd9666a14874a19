/*
 * Binds a layout that is a lone TextView: bind casts the view and throws ClassCastException for
 * any other type.
 */
package databinding

import android.view.View
import android.widget.TextView

/**
 * Binding of layout/layout_student_reconnecting.xml, written by hand.
 */
class LayoutStudentReconnectingBinding(
    val root: TextView
) {
    companion object {
        @JvmStatic
        fun bind(view: View): LayoutStudentReconnectingBinding = LayoutStudentReconnectingBinding(view as TextView)
    }
}
