package co.valmera.app.data.model.antmedia

import co.valmera.app.data.model.hms.HmsStudentMetaData
import live.hms.video.sdk.models.HMSPeer

/**
 * A poll that the tutor created; options without text are labelled by position.
 */
data class CreatedPollData(val pollId: String? = null, val sessionId: String? = null, val optionList: ArrayList<OptionData>? = null)

/**
 * One option of a poll, with the share (percent) and the count (selection) of the answers for it.
 */
data class OptionData(
    var text: String = "",
    val index: String? = null,
    var name: String? = null,
    var percent: Float = 0f,
    var selection: Int = 0
)

data class PollResultData(val index: String?, val percent: Float, val selection: Int)

/**
 * The results of a poll as the tutor's metadata or the poll-ended message carries them.
 */
data class PollResultDataHMS(val pollId: String? = null, val options: List<PollResultData> = emptyList())

data class SubmitPollData(
    val pollId: String?,
    val sessionId: String?,
    val studentId: String,
    val selectedOption: String,
    val userId: String
)

/**
 * A participant leaving or being replaced; uniqueId is the participant's peer id.
 */
data class Events(
    val connectionId: String,
    val uniqueId: String,
    val streamId: String,
    val status: Int,
    val isTutor: Boolean,
    val userType: Int,
    val name: String,
    val imageUrl: String
)

/**
 * A peer joining: its peer id, whether it is the tutor, its user id (connectionId), name and the
 * user id that the room knows it by (hmsUniqueId).
 */
data class JoinSession(
    val peerId: String,
    val isTutor: Boolean,
    val connectionId: String,
    val name: String,
    val imageUrl: String,
    val streamId: String,
    val role: String,
    val hmsUniqueId: String
)

/**
 * A chat message of the live class; type is a ChatType ordinal.
 */
data class Messages(
    val name: String?,
    val message: String?,
    val time: String,
    val type: Int,
    val userId: String,
    val isPinned: Boolean,
    val imageUrl: String?,
    val isTutor: Boolean
)

/**
 * A chat message as peers send it in the room.
 */
data class SendNewMessage(val message: String, val user: User) {
    data class User(val id: Int, val name: String, val imageUrl: String?)
}

data class HandRaiseMessage(val userId: String?)

/**
 * A participant of the room as the participant list shows it; uniqueID is the peer id, hmsUniqueID
 * and connectionID the user id; requestStatus is a RequestStatus ordinal.
 */
class RoomParticipants(
    val name: String?,
    val connectionID: String?,
    val avatar: Int,
    var muted: Boolean,
    var isHandRaised: Boolean,
    var requestStatus: Int,
    val userType: Int,
    val imageUrl: String?,
    val uniqueID: String?,
    val isTutor: Boolean,
    val hmsPeer: HMSPeer?,
    var studentMetaData: HmsStudentMetaData?,
    val hmsUniqueID: String? = connectionID
)

/**
 * A video rendition of the stream that the quality menu offers, by height in pixels.
 */
data class VideoQuality(val height: Int, val bitrate: Int = 0) {
    /** The menu's label, e.g. "720p". */
    override fun toString() = "${height}p"
}
