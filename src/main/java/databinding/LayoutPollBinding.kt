/*
 * Binds a FrameLayout root and its resume_pause image; bind throws if the view is not a
 * FrameLayout or the id is missing.
 */
package databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import co.valmera.app.R

/**
 * Binding of layout/layout_poll.xml, written by hand.
 */
class LayoutPollBinding(
    val root: FrameLayout,
    val resumePause: ImageView
) {
    companion object {
        @JvmStatic
        fun bind(view: View): LayoutPollBinding = LayoutPollBinding(
            view as FrameLayout,
            view.findViewById(R.id.resume_pause)!!
        )
    }
}
