/*
 * Gathers the player controls' twenty child views under one LinearLayout root, so callers reach
 * each by property instead of a lookup. bind searches the given view's tree once per id and keeps
 * the results; the binding holds no other state.
 */
package databinding

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.ui.DefaultTimeBar
import co.valmera.app.R

/**
 * Binding of layout/layout_player_controls.xml, written by hand.
 */
class LayoutPlayerControlsBinding(
    val root: LinearLayout,
    val titleView: TextView,
    val tvLiveTag: TextView,
    val tvWifiQuality: TextView,
    val ivDots: ImageView,
    val ivPlaceholder: ImageView,
    val seekControls: LinearLayout,
    val seekButton: ImageView,
    val liveLabel: TextView,
    val tvDuration: TextView,
    val seekBar: SeekBar,
    val timeBar: DefaultTimeBar,
    val ivVideoStatus: ImageView,
    val ivMuteStatus: ImageView,
    val videoIcon: ImageView,
    val micIcon: ImageView,
    val ivMicStatus: ImageView,
    val ivVideoQuality: ImageView,
    val ivAspectRatio: ImageView,
    val tvAspectRatio: TextView,
    val fullscreenToggle: ImageView
) {
    /**
     * bind casts view to the root type and unwraps each lookup with !!, so a view that is not a
     * LinearLayout, or a tree missing any of the ids, throws at once rather than leaving a null
     * field. Arguments go in constructor order; seekButton takes the view with id ivForward.
     */
    companion object {
        @JvmStatic
        fun bind(view: View): LayoutPlayerControlsBinding = LayoutPlayerControlsBinding(
            view as LinearLayout,
            view.findViewById(R.id.title_view)!!,
            view.findViewById(R.id.tv_live_tag)!!,
            view.findViewById(R.id.tvWifiQuality)!!,
            view.findViewById(R.id.ivDots)!!,
            view.findViewById(R.id.iv_placeholder)!!,
            view.findViewById(R.id.seek_controls)!!,
            view.findViewById(R.id.ivForward)!!,
            view.findViewById(R.id.live_label)!!,
            view.findViewById(R.id.tv_duration)!!,
            view.findViewById(R.id.seek_bar)!!,
            view.findViewById(R.id.time_bar)!!,
            view.findViewById(R.id.ivVideoStatus)!!,
            view.findViewById(R.id.ivMuteStatus)!!,
            view.findViewById(R.id.video_icon)!!,
            view.findViewById(R.id.mic_icon)!!,
            view.findViewById(R.id.iv_mic_status)!!,
            view.findViewById(R.id.ivVideoQuality)!!,
            view.findViewById(R.id.ivAspectRatio)!!,
            view.findViewById(R.id.tvAspectRatio)!!,
            view.findViewById(R.id.fullscreen_toggle)!!
        )
    }
}
