/*
 * Holds the end-session screen's root, three text views and done button; inflate inflates the
 * layout with no parent and hands the root to bind, which finds each child by id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R

/**
 * Binding of layout/activity_end_session.xml, written by hand.
 */
class ActivityEndSessionBinding(
    val root: LinearLayout,
    val tvSessionTitle: TextView,
    val tvCourseName: TextView,
    val tvCourseDescription: TextView,
    val btnDone: Button
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityEndSessionBinding =
            bind(inflater.inflate(R.layout.activity_end_session, null, false))

        /**
         * A missing id fails here through !!, not later on first use.
         */
        @JvmStatic
        fun bind(view: View): ActivityEndSessionBinding = ActivityEndSessionBinding(
            view as LinearLayout,
            view.findViewById(R.id.tv_session_title)!!,
            view.findViewById(R.id.tv_course_name)!!,
            view.findViewById(R.id.tv_course_description)!!,
            view.findViewById(R.id.btn_done)!!
        )
    }
}
