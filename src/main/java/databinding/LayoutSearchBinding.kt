/*
 * Binds a FrameLayout root and its et_search field; bind throws on a view of another type or one
 * without that id.
 */
package databinding

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import co.valmera.app.R

/**
 * Binding of layout/layout_search.xml, written by hand.
 */
class LayoutSearchBinding(
    val root: FrameLayout,
    val etSearch: EditText
) {
    companion object {
        @JvmStatic
        fun bind(view: View): LayoutSearchBinding = LayoutSearchBinding(
            view as FrameLayout,
            view.findViewById(R.id.et_search)!!
        )
    }
}
