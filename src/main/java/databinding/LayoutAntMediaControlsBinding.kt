/*
 * Wraps an already inflated controls view and exposes its resolution icon. There is no inflate:
 * ActivityLiveSessionBinding obtains it through clAntMediaControls.
 */
package databinding

import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import co.valmera.app.R

/**
 * Binding of layout/layout_ant_media_controls.xml, written by hand.
 */
class LayoutAntMediaControlsBinding(
    val root: ConstraintLayout,
    val ivResolution: ImageView
) {
    companion object {
        @JvmStatic
        fun bind(view: View): LayoutAntMediaControlsBinding = LayoutAntMediaControlsBinding(
            view as ConstraintLayout,
            view.findViewById(R.id.iv_resolution)!!
        )
    }
}
