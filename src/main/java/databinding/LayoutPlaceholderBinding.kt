/*
 * Holds a placeholder layout's root row with its image and text; bind looks both children up once,
 * by id, under the given view.
 */
package databinding

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R

/**
 * Binding of layout/layout_placeholder.xml, written by hand.
 */
class LayoutPlaceholderBinding(
    val root: LinearLayout,
    val placeholderImage: ImageView,
    val placeholderText: TextView
) {
    /**
     * bind throws if the view is not a LinearLayout or lacks either id.
     */
    companion object {
        @JvmStatic
        fun bind(view: View): LayoutPlaceholderBinding = LayoutPlaceholderBinding(
            view as LinearLayout,
            view.findViewById(R.id.placeholder_image)!!,
            view.findViewById(R.id.placeholder_text)!!
        )
    }
}
