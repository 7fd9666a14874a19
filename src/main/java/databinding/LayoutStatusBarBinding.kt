/*
 * Binds a FrameLayout root and its status_text; bind throws if the view is of another type or
 * lacks that id.
 */
package databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import co.valmera.app.R

/**
 * Binding of layout/layout_status_bar.xml, written by hand.
 */
class LayoutStatusBarBinding(
    val root: FrameLayout,
    val statusText: TextView
) {
    companion object {
        @JvmStatic
        fun bind(view: View): LayoutStatusBarBinding = LayoutStatusBarBinding(
            view as FrameLayout,
            view.findViewById(R.id.status_text)!!
        )
    }
}
