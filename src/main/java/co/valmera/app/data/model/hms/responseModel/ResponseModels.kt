package co.valmera.app.data.model.hms.responseModel

import co.valmera.app.data.model.hms.MetaDataStateFromDB
import com.google.gson.JsonObject

/**
 * The join answer: the room's auth token, its HLS stream (hlsUrl, empty until the class has
 * started), the meeting URL that the HLS stream composes, what is recorded and the room's options.
 */
class JoinHMSSessionResponseModel(val data: Data) {
    class Data(
        val token: String,
        val hlsUrl: String?,
        val streamKey: String?,
        val meetingUrl: String,
        val rejoinDelay: Int,
        val seekbar: Boolean,
        val entityType: String?,
        val screenMirroring: Boolean,
        val echoCancellation: Boolean,
        val doubleStudentCount: Boolean,
        val hideStudentCount: Boolean,
        val hybridSession: Boolean,
        val zeroLag: Boolean,
        val allowHandraise: Boolean,
        val dualVideos: Boolean,
        val hasRecording: HasRecording?,
        val metadata: MetaDataStateFromDB?
    )

    class HasRecording(val video: Boolean, val hls: Boolean)
}

/**
 * The URL to play the room's HLS stream at.
 */
class HmsStreamUrlResponse(val data: String?)

/**
 * status is "success" when the class started; classDuration is what is left of it, in seconds.
 */
class StartSessionResponse(val status: String?, val data: Data?) {
    class Data(val classDuration: Int?, val showTimer: Boolean)
}

/**
 * The end answer; shareabilityDialog, when present, is passed on to the app's bus.
 */
class EndSessionResponse(val message: String?, val data: Data?) {
    class Data(val shareabilityDialog: JsonObject?)
}
