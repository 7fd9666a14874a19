/*
 * Wraps an already inflated course info view and exposes the text found by tv_course_name. bind
 * casts the root to LinearLayout first, then looks up the text.
 */
package databinding

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R

/**
 * Binding of layout/layout_course_info.xml, written by hand.
 */
class LayoutCourseInfoBinding(
    val root: LinearLayout,
    val tvCourseName: TextView
) {
    companion object {
        @JvmStatic
        fun bind(view: View): LayoutCourseInfoBinding = LayoutCourseInfoBinding(
            view as LinearLayout,
            view.findViewById(R.id.tv_course_name)!!
        )
    }
}
