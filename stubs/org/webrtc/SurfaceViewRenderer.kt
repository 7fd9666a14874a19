/*
 * Stand-in for the org.webrtc views and types that the 100ms SDK hands the app: a renderer view
 * that layouts can hold (a real SurfaceView, which draws nothing here, as no frames come), the
 * sink interface that video tracks feed, the scaling types and the EGL context type.
 */
package org.webrtc

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

/** What a video track renders into. */
interface VideoSink

interface EglBase {
    interface Context
}

object RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    interface RendererEvents
}

class SurfaceViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SurfaceView(context, attrs), VideoSink {
    private var initialized = false
    private var mirror = false
    private var hardwareScaler = false
    private var scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        initialized = true
    }

    fun release() {
        initialized = false
    }

    fun setMirror(mirror: Boolean) {
        this.mirror = mirror
    }

    fun setScalingType(scalingType: RendererCommon.ScalingType) {
        this.scalingType = scalingType
        requestLayout()
    }

    fun setEnableHardwareScaler(enabled: Boolean) {
        hardwareScaler = enabled
    }
}
