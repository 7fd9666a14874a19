/*
 * Stand-in for androidx.media3's AspectRatioFrameLayout (media3 is not served by any registry
 * here): the resize modes the app sets on its PlayerView.
 */
package androidx.media3.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AspectRatioFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    companion object {
        const val RESIZE_MODE_FIT = 0
        const val RESIZE_MODE_FIXED_WIDTH = 1
    }
}
