/*
 * Stand-in for the 100ms SDK's track settings (live.hms.video.media.settings): what the app sets
 * when it builds the SDK, and the camera facing that a local video track reports and switches.
 */
package live.hms.video.media.settings

class HMSTrackSettings private constructor(
    val audio: HMSAudioTrackSettings?,
    val video: HMSVideoTrackSettings?
) {
    class Builder {
        private var audio: HMSAudioTrackSettings? = null
        private var video: HMSVideoTrackSettings? = null

        fun audio(settings: HMSAudioTrackSettings) = apply { audio = settings }
        fun video(settings: HMSVideoTrackSettings) = apply { video = settings }
        fun build() = HMSTrackSettings(audio, video)
    }
}

class HMSAudioTrackSettings private constructor(val useHardwareAcousticEchoCanceler: Boolean) {
    class Builder {
        private var echoCanceler = false

        fun setUseHardwareAcousticEchoCanceler(use: Boolean) = apply { echoCanceler = use }
        fun build() = HMSAudioTrackSettings(echoCanceler)
    }
}

class HMSVideoTrackSettings private constructor(
    val cameraFacing: CameraFacing,
    val disableAutoResize: Boolean
) {
    enum class CameraFacing { FRONT, BACK }

    /** The same settings with the other camera. */
    internal fun switched() = HMSVideoTrackSettings(
        if (cameraFacing == CameraFacing.FRONT) CameraFacing.BACK else CameraFacing.FRONT,
        disableAutoResize
    )

    class Builder {
        private var autoResizeOff = false

        fun disableAutoResize(disable: Boolean) = apply { autoResizeOff = disable }
        fun build() = HMSVideoTrackSettings(CameraFacing.FRONT, autoResizeOff)
    }
}
