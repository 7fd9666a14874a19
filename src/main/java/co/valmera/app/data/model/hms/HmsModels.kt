package co.valmera.app.data.model.hms

import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.PollResultDataHMS

/**
 * The tutor's peer metadata: the chat, mic and video states ("CHAT_ENABLED", "TUTOR_MIC_MUTED",
 * "TUTOR_VIDEO_ENABLED" ...), the running poll and its results, and the hand-raise switch.
 */
class HMSMetaData(
    val chatStatus: String? = null,
    val poll: CreatedPollData? = null,
    tutorMic: String? = null,
    val pollResults: PollResultDataHMS? = null,
    private val handraise: String? = null,
    val hostOnline: Boolean? = null,
    tutorVideo: String? = null,
    val batchAdmin: Boolean? = null,
    val chatDisabled: Boolean? = null,
    val recording: Boolean? = null,
    val isSessionStarted: Boolean = false,
    val isHlsRecord: Boolean = false
) {
    val micStatus = tutorMic
    val videoStatus = tutorVideo

    /** "HANDRAISE_ENABLED" or "HANDRAISE_DISABLED". */
    fun isHandraiseEnable() = handraise
}

/**
 * The room's values in the session store: blocked user ids, the tutor's mic and camera, whether
 * hands may be raised and whether chat is on.
 */
data class HMSMetaDataValues(
    val blocked: List<String>? = null,
    var mic: Boolean = true,
    var cam: Boolean = true,
    var hr: Boolean = true,
    var chat: Boolean = true
)

/**
 * A student's peer metadata; handraiseStatus is a HandRaiseState name or "HR_REQ_REJ".
 */
data class HmsStudentMetaData(val handraiseStatus: String? = null)

data class BlockedData(val userId: String? = null, val name: String? = null)

data class PinnedChatData(val message: String?, val name: String?)

/**
 * What the server kept of a session's state, returned on join.
 */
data class MetaDataStateFromDB(val session: SessionMetaData? = null, val peer: PeerMetaData? = null)

data class SessionMetaData(val cam: Boolean? = null, val mic: Boolean? = null, val noChats: Boolean = false)

data class PeerMetaData(val pcSession: Boolean = false)
