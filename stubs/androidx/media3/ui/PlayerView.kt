/*
 * Stand-in for androidx.media3.ui.PlayerView (media3 is not served here): a frame holding the
 * surface the player renders onto, which it hands to the player it is given. No controls.
 */
package androidx.media3.ui

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import androidx.media3.exoplayer.ExoPlayer

class PlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val surfaceView = SurfaceView(context)

    init {
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    val videoSurfaceView: View?
        get() = surfaceView

    var player: ExoPlayer? = null
        set(value) {
            if (field === value) return
            field?.clearVideoSurfaceView(surfaceView)
            field = value
            value?.setVideoSurfaceView(surfaceView)
        }
}
