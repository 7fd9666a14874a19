/*
 * Wraps an already inflated live-controls view. It exposes eight text views, two icons and a
 * media3 DefaultTimeBar, all resolved by id under a LinearLayout root. It has only bind, and
 * ActivityLiveSessionBinding reaches it through layoutControls. The eleven lookups run in
 * constructor-argument order, so the first missing id throws before the rest are searched.
 */
package databinding

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.ui.DefaultTimeBar
import co.valmera.app.R

/**
 * Binding of layout/layout_live_controls.xml, written by hand.
 */
class LayoutLiveControlsBinding(
    val root: LinearLayout,
    val tvSessionTitle: TextView,
    val tvStatusText: TextView,
    val tvSecondaryText: TextView,
    val ivStreamIcon: ImageView,
    val tvStreamLabel: TextView,
    val tvParticipantCount: TextView,
    val ivControlIcon: ImageView,
    val tvControlLabel: TextView,
    val tvClassEndAlert: TextView,
    val tvEndSession: TextView,
    val timeBar: DefaultTimeBar
) {
    companion object {
        /**
         * DefaultTimeBar draws its scrubber from the duration, position and buffered position it
         * is given. The binding sets none of them, so the time bar stays empty until a caller or
         * an attached player control updates it.
         */
        @JvmStatic
        fun bind(view: View): LayoutLiveControlsBinding = LayoutLiveControlsBinding(
            view as LinearLayout,
            view.findViewById(R.id.tv_session_title)!!,
            view.findViewById(R.id.tv_status_text)!!,
            view.findViewById(R.id.tv_secondary_text)!!,
            view.findViewById(R.id.iv_stream_icon)!!,
            view.findViewById(R.id.tv_stream_label)!!,
            view.findViewById(R.id.tv_participant_count)!!,
            view.findViewById(R.id.iv_control_icon)!!,
            view.findViewById(R.id.tv_control_label)!!,
            view.findViewById(R.id.tv_class_end_alert)!!,
            view.findViewById(R.id.tv_end_session)!!,
            view.findViewById(R.id.time_bar)!!
        )
    }
}
