/*
 * Binds a layout whose root is itself a TextView; bind only casts, throwing if view is anything
 * else.
 */
package databinding

import android.view.View
import android.widget.TextView

/**
 * Binding of layout/layout_student_loader.xml, written by hand.
 */
class LayoutStudentLoaderBinding(
    val root: TextView
) {
    companion object {
        @JvmStatic
        fun bind(view: View): LayoutStudentLoaderBinding = LayoutStudentLoaderBinding(view as TextView)
    }
}
