package utils

import android.view.View

object StringUtils {
    @JvmStatic
    fun visibleIf(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE

    @JvmStatic
    fun isEmpty(text: String?): Boolean = text.isNullOrEmpty()

    @JvmStatic
    fun isNotEmpty(text: String?): Boolean = !text.isNullOrEmpty()

    /**
     * An id is valid when it is set: -1 stands for none.
     */
    @JvmStatic
    fun isValid(id: Int?): Boolean = id != null && id != -1
}
