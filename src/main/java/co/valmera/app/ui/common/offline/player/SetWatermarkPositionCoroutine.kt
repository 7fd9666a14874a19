/*
 * Positions the watermark over the player after a one-second pause, as margins from the top-start
 * corner of its ConstraintLayout parent. The margins come from the container size, the player's
 * surfaceSize values and half the screen dimension. Invoke it from a coroutine. showWatermark only
 * controls the early show call, because the view is made visible later in every case.
 */
package co.valmera.app.ui.common.offline.player

import android.content.res.Configuration
import android.content.res.Resources
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import extensions.makeVisible
import extensions.show
import kotlinx.coroutines.delay
import utils.DisplayUtils
import kotlin.math.max

class SetWatermarkPositionCoroutine(private val showWatermark: Boolean,
                                    private val activity: OnlineExoPlayerActivity,
                                    private val resources: Resources,
                                    private val containerWidth: Int,
                                    private val containerHeight: Int) {

    suspend operator fun invoke() {
        if (showWatermark) {
            activity.binding.ivExoWatermark.show()
        }
        delay(1000)
        // When the player or its surfaceSize is null, both values fall back to 0, so each margin
        // becomes half the container size plus 16.
        val surfaceWidth = activity.player?.surfaceSize?.width ?: 0
        val surfaceHeight = activity.player?.surfaceSize?.height ?: 0
        val size = DisplayUtils.getScreenDimension(resources) /2
        // Place the watermark inside the rendered video area, at least 16px from the container edge
        var startMargin = max((containerWidth - surfaceWidth)/2 + 16, 16)
        // Example: a 1080 container with an 800 surface gives (1080-800)/2+16 = 156. A 1200
        // surface gives -120/2+16 = -44, which max raises to 16.
        var topMargin = max((containerHeight - surfaceHeight)/2 +16, 16)
        // Landscape shifts the watermark along the start edge by size; any other orientation
        // shifts it down by size.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            startMargin += size
        } else {
            topMargin += size
        }
        val constraintSet = ConstraintSet()
        val watermark: View? = activity.binding.ivExoWatermark
        watermark?.let {
            it.makeVisible()
            constraintSet.clone(it.parent as? ConstraintLayout)
            constraintSet.connect(it.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, startMargin)
            constraintSet.connect(it.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, topMargin)
            constraintSet.applyTo(it.parent as? ConstraintLayout)
        }
    }
}
