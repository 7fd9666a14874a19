package vd

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.PopupWindow

/**
 * A popup of the given layout by the anchor: a tap on any of its views with an id closes it and
 * hands the listener that id.
 */
class OptionsPopupMenu(layoutRes: Int, private val anchor: View, private val listener: Listener) {

    interface Listener {
        fun onClick(itemId: Int)
        fun onDismiss()
    }

    private val popupWindow = PopupWindow(
        LayoutInflater.from(anchor.context).inflate(layoutRes, null), WRAP_CONTENT, WRAP_CONTENT, true
    ).apply {
        setBackgroundDrawable(ColorDrawable(Color.WHITE))
        setOnDismissListener { listener.onDismiss() }
    }

    init {
        listen(popupWindow.contentView)
    }

    private fun listen(view: View) {
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) listen(view.getChildAt(i))
        } else if (view.id != View.NO_ID) {
            view.setOnClickListener {
                popupWindow.dismiss()
                listener.onClick(view.id)
            }
        }
    }

    /** Shows the popup below the anchor, moved by x and y dp. */
    fun showAt(x: Float, y: Float) {
        val density = anchor.resources.displayMetrics.density
        popupWindow.showAsDropDown(anchor, (x * density).toInt(), (y * density).toInt())
    }
}
