package utils

import android.content.res.Resources
import kotlin.math.min

object DisplayUtils {
    /**
     * The screen's shorter side in pixels, the same in either orientation.
     */
    @JvmStatic
    fun getScreenDimension(resources: Resources): Int =
        min(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
}
