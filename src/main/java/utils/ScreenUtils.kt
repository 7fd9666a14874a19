/*
 * Provides screen helpers: tablet detection comes from DeviceUtils, and dp become pixels at the
 * given context's display density.
 */
package utils

import android.content.Context
import android.content.res.Resources
import device.DeviceUtils

object ScreenUtils {
    @JvmStatic
    fun isTablet(resources: Resources): Boolean = DeviceUtils.isTablet(resources)

    /** dp in pixels at the context's density. */
    @JvmStatic
    fun convertDpToPixel(dp: Float, context: Context): Float = dp * context.resources.displayMetrics.density
}
