/*
 * The controls bar layout is bound only as its FrameLayout root. No child views are looked up, so
 * bind fails only when the view is not a FrameLayout.
 */
package databinding

import android.view.View
import android.widget.FrameLayout

/**
 * Binding of layout/layout_controls_bar.xml, written by hand.
 */
class LayoutControlsBarBinding(
    val root: FrameLayout
) {
    companion object {
        @JvmStatic
        fun bind(view: View): LayoutControlsBarBinding = LayoutControlsBarBinding(view as FrameLayout)
    }
}
