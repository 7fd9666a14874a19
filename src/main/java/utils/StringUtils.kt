package utils

import android.view.View

object StringUtils {
    @JvmStatic
    fun visibleIf(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE
}
