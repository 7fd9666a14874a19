/*
 * Binds the tutor status row: a LinearLayout root and its iv_tutor_image; bind throws if the root
 * type or that id does not match.
 */
package databinding

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import co.valmera.app.R

/**
 * Binding of layout/layout_tutor_status.xml, written by hand.
 */
class LayoutTutorStatusBinding(
    val root: LinearLayout,
    val ivTutorImage: ImageView
) {
    companion object {
        @JvmStatic
        fun bind(view: View): LayoutTutorStatusBinding = LayoutTutorStatusBinding(
            view as LinearLayout,
            view.findViewById(R.id.iv_tutor_image)!!
        )
    }
}
