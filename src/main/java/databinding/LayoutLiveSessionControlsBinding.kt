/*
 * Wraps an already inflated session-controls view: two title texts, three icons and a label. It is
 * built with bind only, reached through ActivityLiveSessionBinding's liveSessionControls.
 */
package databinding

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R

/**
 * Binding of layout/layout_live_session_controls.xml, written by hand.
 */
class LayoutLiveSessionControlsBinding(
    val root: LinearLayout,
    val titleText: TextView,
    val sessionTitleText: TextView,
    val playPauseView: ImageView,
    val muteIcon: ImageView,
    val raiseHandLabel: TextView,
    val optionsButton: ImageView
) {
    companion object {
        /**
         * playPauseView is looked up by id ivPlayPause, so a search for the field name will not
         * find the id in the layout XML.
         */
        @JvmStatic
        fun bind(view: View): LayoutLiveSessionControlsBinding = LayoutLiveSessionControlsBinding(
            view as LinearLayout,
            view.findViewById(R.id.title_text)!!,
            view.findViewById(R.id.session_title_text)!!,
            view.findViewById(R.id.ivPlayPause)!!,
            view.findViewById(R.id.mute_icon)!!,
            view.findViewById(R.id.raise_hand_label)!!,
            view.findViewById(R.id.options_button)!!
        )
    }
}
