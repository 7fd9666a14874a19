/*
 * Binds the recipient filter sheet, whose root is a NestedScrollView. It holds a close icon, a
 * clear-all text, then four LinearLayout sections. The recipients and app-downloads sections each
 * carry a RecyclerView. The batches and courses sections each add a selected text, a view-all text
 * and a RecyclerView, and a done button comes last. inflate resolves layout params against the
 * given container and adds the root only on request. bind performs sixteen child lookups after the
 * root cast.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/**
 * Binding of layout/fragment_recipient_filter.xml, written by hand.
 */
class FragmentRecipientFilterBinding(
    val root: NestedScrollView,
    val ivClose: ImageView,
    val tvClearAll: TextView,
    val llRecipients: LinearLayout,
    val rvRecipients: RecyclerView,
    val llBatches: LinearLayout,
    val tvBatchesSelected: TextView,
    val tvViewAllBatches: TextView,
    val rvBatches: RecyclerView,
    val llCourses: LinearLayout,
    val tvCoursesSelected: TextView,
    val tvViewAllCourses: TextView,
    val rvCourses: RecyclerView,
    val llAppDownloads: LinearLayout,
    val tvAppDownloadsTitle: TextView,
    val rvAppDownloads: RecyclerView,
    val btnDone: Button
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentRecipientFilterBinding {
            // attachToRoot is false so that inflate returns the NestedScrollView itself; with true
            // it would return parent, and the cast in bind would fail.
            val root = inflater.inflate(R.layout.fragment_recipient_filter, parent, false)
            // The view is added only when attachToParent is true and parent is non-null; a null
            // parent skips the add without error.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The lookups run in argument order, from iv_close to btn_done. A layout missing, for
         * example, rv_courses throws NullPointerException at that argument, after the earlier
         * lookups have already run.
         */
        @JvmStatic
        fun bind(view: View): FragmentRecipientFilterBinding = FragmentRecipientFilterBinding(
            view as NestedScrollView,
            view.findViewById(R.id.iv_close)!!,
            view.findViewById(R.id.tv_clear_all)!!,
            view.findViewById(R.id.ll_recipients)!!,
            view.findViewById(R.id.rv_recipients)!!,
            view.findViewById(R.id.ll_batches)!!,
            view.findViewById(R.id.tv_batches_selected)!!,
            view.findViewById(R.id.tv_view_all_batches)!!,
            view.findViewById(R.id.rv_batches)!!,
            view.findViewById(R.id.ll_courses)!!,
            view.findViewById(R.id.tv_courses_selected)!!,
            view.findViewById(R.id.tv_view_all_courses)!!,
            view.findViewById(R.id.rv_courses)!!,
            view.findViewById(R.id.ll_app_downloads)!!,
            view.findViewById(R.id.tv_app_downloads_title)!!,
            view.findViewById(R.id.rv_app_downloads)!!,
            view.findViewById(R.id.btn_done)!!
        )
    }
}
