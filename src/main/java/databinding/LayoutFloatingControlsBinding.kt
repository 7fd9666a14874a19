/*
 * Wraps an already inflated floating-controls view: two plain View anchors, a floating
 * LinearLayout and two icons. It has only bind, so ActivityLiveSessionBinding creates it through
 * controlsLayout. The lookups run in argument order after the ConstraintLayout cast.
 */
package databinding

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import co.valmera.app.R

/**
 * Binding of layout/layout_floating_controls.xml, written by hand.
 */
class LayoutFloatingControlsBinding(
    val root: ConstraintLayout,
    val leftAnchorView: View,
    val rightAnchorView: View,
    val floatingView: LinearLayout,
    val ivSpeaker: ImageView,
    val ivLandscapeAction: ImageView
) {
    /**
     * The two anchors are typed View, so any widget carrying those ids is accepted, but only View
     * members are reachable through them.
     */
    companion object {
        @JvmStatic
        fun bind(view: View): LayoutFloatingControlsBinding = LayoutFloatingControlsBinding(
            view as ConstraintLayout,
            view.findViewById(R.id.left_anchor_view)!!,
            view.findViewById(R.id.right_anchor_view)!!,
            view.findViewById(R.id.floating_view)!!,
            view.findViewById(R.id.ivSpeaker)!!,
            view.findViewById(R.id.iv_landscape_action)!!
        )
    }
}
