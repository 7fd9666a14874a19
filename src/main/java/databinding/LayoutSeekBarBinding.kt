/*
 * Binds a FrameLayout root holding the seek_bar SeekBar; bind fails with an exception if the cast
 * or the id lookup fails.
 */
package databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import co.valmera.app.R

/**
 * Binding of layout/layout_seek_bar.xml, written by hand.
 */
class LayoutSeekBarBinding(
    val root: FrameLayout,
    val seekBar: SeekBar
) {
    companion object {
        @JvmStatic
        fun bind(view: View): LayoutSeekBarBinding = LayoutSeekBarBinding(
            view as FrameLayout,
            view.findViewById(R.id.seek_bar)!!
        )
    }
}
