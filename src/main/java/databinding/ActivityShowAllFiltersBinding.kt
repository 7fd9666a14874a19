/*
 * Binds the show-all-filters screen: a toolbar, an included search layout wrapped in its own
 * binding, a text view, a RecyclerView and a done button. inflate builds the tree without a
 * parent, and bind resolves the views in constructor-argument order, so the first missing id ends
 * the call.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/**
 * Binding of layout/activity_show_all_filters.xml, written by hand.
 */
class ActivityShowAllFiltersBinding(
    val root: LinearLayout,
    val toolbar: Toolbar,
    val includeSearch: LayoutSearchBinding,
    val tvBatchAndCourseSelectedText: TextView,
    val rvBatchesAndCourses: RecyclerView,
    val btnDone: Button
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityShowAllFiltersBinding = bind(inflater.inflate(R.layout.activity_show_all_filters, null, false))

        @JvmStatic
        fun bind(view: View): ActivityShowAllFiltersBinding = ActivityShowAllFiltersBinding(
            view as LinearLayout,
            view.findViewById(R.id.toolbar)!!,
            LayoutSearchBinding.bind(view.findViewById(R.id.include_search)!!),
            view.findViewById(R.id.tv_batch_and_course_selected_text)!!,
            view.findViewById(R.id.rv_batches_and_courses)!!,
            view.findViewById(R.id.btn_done)!!
        )
    }
}
