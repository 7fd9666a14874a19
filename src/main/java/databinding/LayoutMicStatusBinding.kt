/*
 * Wraps an already inflated mic-status view and exposes its icon found by iv_mic. bind casts the
 * root to FrameLayout before looking up the icon.
 */
package databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import co.valmera.app.R

/**
 * Binding of layout/layout_mic_status.xml, written by hand.
 */
class LayoutMicStatusBinding(
    val root: FrameLayout,
    val ivMic: ImageView
) {
    companion object {
        @JvmStatic
        fun bind(view: View): LayoutMicStatusBinding = LayoutMicStatusBinding(
            view as FrameLayout,
            view.findViewById(R.id.iv_mic)!!
        )
    }
}
