package utils

import android.content.res.ColorStateList
import android.graphics.Color
import android.widget.TextView

object TextStyleUtils {
    /**
     * Colours given as "#RRGGBB": the text's own, and the one it takes while pressed.
     */
    @JvmStatic
    fun setTextColors(textView: TextView, normalColor: String, pressedColor: String) {
        textView.setTextColor(
            ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf()),
                intArrayOf(Color.parseColor(pressedColor), Color.parseColor(normalColor))
            )
        )
    }
}
