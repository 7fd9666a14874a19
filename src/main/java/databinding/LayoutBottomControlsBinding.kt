/*
 * Wraps an already inflated bottom-controls view: a recording-status icon, an icon found by
 * ivChatSignifier and a count text found by tvMessageCount. It has only bind and is reached
 * through ActivityLiveSessionBinding's layoutBottomControls.
 */
package databinding

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R

/**
 * Binding of layout/layout_bottom_controls.xml, written by hand.
 */
class LayoutBottomControlsBinding(
    val root: LinearLayout,
    val ivRecordingStatus: ImageView,
    val ivChatSignifier: ImageView,
    val tvMessageCount: TextView
) {
    companion object {
        @JvmStatic
        fun bind(view: View): LayoutBottomControlsBinding = LayoutBottomControlsBinding(
            view as LinearLayout,
            view.findViewById(R.id.iv_recording_status)!!,
            view.findViewById(R.id.ivChatSignifier)!!,
            view.findViewById(R.id.tvMessageCount)!!
        )
    }
}
