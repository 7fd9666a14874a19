/*
 * The class timer layout is a single TextView, so root is its only view. bind throws
 * ClassCastException if the included view is another type.
 */
package databinding

import android.view.View
import android.widget.TextView

/**
 * Binding of layout/layout_class_timer.xml, written by hand.
 */
class LayoutClassTimerBinding(
    val root: TextView
) {
    companion object {
        @JvmStatic
        fun bind(view: View): LayoutClassTimerBinding = LayoutClassTimerBinding(view as TextView)
    }
}
