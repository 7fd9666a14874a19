/*
 * Binds a LinearLayout row of three text tabs, first_tab, second_tab and poll_tab, found once by
 * id under the given view.
 */
package databinding

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R

/**
 * Binding of layout/layout_tab.xml, written by hand.
 */
class LayoutTabBinding(
    val root: LinearLayout,
    val firstTab: TextView,
    val secondTab: TextView,
    val pollTab: TextView
) {
    /**
     * bind throws if the root is not a LinearLayout or any tab id is missing.
     */
    companion object {
        @JvmStatic
        fun bind(view: View): LayoutTabBinding = LayoutTabBinding(
            view as LinearLayout,
            view.findViewById(R.id.first_tab)!!,
            view.findViewById(R.id.second_tab)!!,
            view.findViewById(R.id.poll_tab)!!
        )
    }
}
