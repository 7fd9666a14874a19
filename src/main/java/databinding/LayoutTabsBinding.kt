/*
 * Binds a LinearLayout with two text tabs, tab_first and tab_second; bind throws when view is not
 * a LinearLayout or either id is missing.
 */
package databinding

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R

/**
 * Binding of layout/layout_tabs.xml, written by hand.
 */
class LayoutTabsBinding(
    val root: LinearLayout,
    val tabFirst: TextView,
    val tabSecond: TextView
) {
    companion object {
        @JvmStatic
        fun bind(view: View): LayoutTabsBinding = LayoutTabsBinding(
            view as LinearLayout,
            view.findViewById(R.id.tab_first)!!,
            view.findViewById(R.id.tab_second)!!
        )
    }
}
