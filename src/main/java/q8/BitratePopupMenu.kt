package q8

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.RadioGroup

/**
 * The stream's quality menu: one choice per quality, labelled by the quality's text, the stored
 * choice ticked. A tap closes it and tells onSelect whether the choice changed, and the quality.
 */
class BitratePopupMenu(
    private var selectedQuality: String?,
    private val onSelect: (Boolean, String) -> Unit
) {
    val popupWindow = PopupWindow(WRAP_CONTENT, WRAP_CONTENT).apply {
        isFocusable = true
        setBackgroundDrawable(ColorDrawable(Color.WHITE))
    }

    /** Offers the qualities, or the player's video tracks when there are none. */
    fun setupQualities(context: Context, videoTracks: List<*>?, qualities: List<*>) {
        val group = RadioGroup(context)
        qualities.ifEmpty { videoTracks.orEmpty() }.map { it.toString() }.forEach { quality ->
            group.addView(RadioButton(context).apply {
                text = quality
                isChecked = quality == selectedQuality
                setOnClickListener {
                    popupWindow.dismiss()
                    onSelect(quality != selectedQuality, quality)
                    selectedQuality = quality
                }
            })
        }
        popupWindow.contentView = group
    }
}
