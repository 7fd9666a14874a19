/*
 * Binds the session controls: a LinearLayout root with the iv_mic image and the tv_session_info
 * text.
 */
package databinding

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R

/**
 * Binding of layout/layout_session_controls.xml, written by hand.
 */
class LayoutSessionControlsBinding(
    val root: LinearLayout,
    val ivMic: ImageView,
    val tvSessionInfo: TextView
) {
    /**
     * bind throws if view is not a LinearLayout or either id is absent under it.
     */
    companion object {
        @JvmStatic
        fun bind(view: View): LayoutSessionControlsBinding = LayoutSessionControlsBinding(
            view as LinearLayout,
            view.findViewById(R.id.iv_mic)!!,
            view.findViewById(R.id.tv_session_info)!!
        )
    }
}
