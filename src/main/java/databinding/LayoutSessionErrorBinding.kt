/*
 * Binds the session error panel: a LinearLayout root with a banner image, a title and the
 * exit_class button.
 */
package databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R

/**
 * Binding of layout/layout_session_error.xml, written by hand.
 */
class LayoutSessionErrorBinding(
    val root: LinearLayout,
    val bannerImage: ImageView,
    val titleText: TextView,
    val exitClass: Button
) {
    /**
     * Each child is looked up once; the cast or a !! throws when the layout does not match.
     */
    companion object {
        @JvmStatic
        fun bind(view: View): LayoutSessionErrorBinding = LayoutSessionErrorBinding(
            view as LinearLayout,
            view.findViewById(R.id.banner_image)!!,
            view.findViewById(R.id.title_text)!!,
            view.findViewById(R.id.exit_class)!!
        )
    }
}
