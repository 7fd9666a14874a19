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

    /** dp in pixels at the screen's density: 16 dp is 32 px at density 2. */
    @JvmStatic
    fun dpToPx(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density
}
