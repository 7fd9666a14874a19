/*
 * Binds a layout with no named children, only its FrameLayout root; bind throws if view is another
 * type.
 */
package databinding

import android.view.View
import android.widget.FrameLayout

/**
 * Binding of layout/layout_volume_control.xml, written by hand.
 */
class LayoutVolumeControlBinding(
    val root: FrameLayout
) {
    companion object {
        @JvmStatic
        fun bind(view: View): LayoutVolumeControlBinding = LayoutVolumeControlBinding(view as FrameLayout)
    }
}
